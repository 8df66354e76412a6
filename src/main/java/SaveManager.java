/*
 * Persists the sound setting and game progress in a six-record MIDP record store. Each method
 * opens the store, reads or writes fixed record IDs and closes it again, so no handle stays open
 * between calls. The constructor creates the records on first run; saveGame copies stage, answer
 * flags and retries from StoryGameCanvas.game, then writes the marker that hasSavedGame checks,
 * and loadGame copies the values back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Records: 1 sound flag, 2 save marker, 3 stage, 4-5 answer flags, 6 retries.
public final class SaveManager
{
  /**
   * Holds the last opened handle. It stays null if the first open fails with an error other than
   * not-found, and in that case setSound does nothing.
   */
  RecordStore store;

  public SaveManager()
  {
    initStore();
  }

  private void initStore()
  {
    try {
      // Opening with create false throws RecordStoreNotFoundException when the store is absent,
      // which leads to the creation branch; an existing store is only closed.
      this.store = RecordStore.openRecordStore("rwyljnsamsara", false);
      this.store.closeRecordStore();
    }
    catch (RecordStoreNotFoundException e)
    {
      try {
        this.store = RecordStore.openRecordStore("rwyljnsamsara", true);
        byte[] data = new byte[1];
        data[0] = -1;

        // Record IDs in a new store begin at 1, so six adds create records 1 to 6, each holding
        // -1. That value means sound on and no saved game.
        for (int i = 1; i <= 6; i++) {
          this.store.addRecord(data, 0, data.length);
        }
        this.store.closeRecordStore();
      } catch (Exception ex) {
      }
    }
    catch (RecordStoreException e) {
    }
  }

  public final boolean getSound() {
    byte[] data = null;
    try {
      this.store = RecordStore.openRecordStore("rwyljnsamsara", false);
      data = this.store.getRecord(1);
      this.store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Get sound false");
    }

    if (data != null) {
      // -1 means enabled; a failed read or any other byte gives false.
      if (data[0] == -1) {
        return true;
      }return false;
    }
    return false;
  }

  public final void setSound(boolean enabled)
  {
    if (this.store != null) {
      byte[] data = new byte[1];
      if (enabled)
        data[0] = -1;
      else {
        // 0 is the sound-off value that getSound reads back as false.
        data[0] = 0;
      }
      try {
        this.store = RecordStore.openRecordStore("rwyljnsamsara", false);
        this.store.setRecord(1, data, 0, 
          data.length);
        this.store.closeRecordStore();
      } catch (RecordStoreFullException e) {
        e.printStackTrace();
      } catch (RecordStoreException e) {
        e.printStackTrace();
      }
    }
  }

  public final void saveGame()
  {
    try
    {
      this.store = RecordStore.openRecordStore("rwyljnsamsara", false);
      ByteArrayOutputStream bytes = 
        new ByteArrayOutputStream();

      DataOutputStream out = new DataOutputStream(
        bytes);
      // The stage is stored as a 4-byte big-endian int, which loadGame reads back with readInt.
      out.writeInt(StoryGameCanvas.game.stage);
      byte[] data = bytes.toByteArray();
      this.store.setRecord(3, data, 0, data.length);
      this.store.setRecord(4, StoryGameCanvas.game.answerFlags[0], 0, 
        StoryGameCanvas.game.answerFlags[0].length);
      this.store.setRecord(5, StoryGameCanvas.game.answerFlags[1], 0, 
        StoryGameCanvas.game.answerFlags[1].length);
      this.store.setRecord(6, StoryGameCanvas.game.retries, 0, 
        StoryGameCanvas.game.retries.length);
      for (int i = 0; i < StoryGameCanvas.game.retries.length; i++) {
        System.out.println(StoryGameCanvas.game.retries[i]);
      }
      byte[] marker = new byte[1];
      marker[0] = 0;
      // The marker is written last, so an exception in any earlier write skips marking this save.
      this.store.setRecord(2, marker, 0, marker.length);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        this.store.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  public final boolean hasSavedGame() {
    boolean found = false;
    try {
      this.store = RecordStore.openRecordStore("rwyljnsamsara", false);
      byte[] marker;
      if (((marker = this.store.getRecord(2)) != null) && 
        (marker[0] == 0)) {
        found = true;
      }
      else
        found = false;
    }
    catch (Exception e) {
      found = false;
    }
    finally {
      try {
        this.store.closeRecordStore();
      } catch (Exception e) {
      }
    }

    return found;
  }

  public final void loadGame() {
    try {
      this.store = RecordStore.openRecordStore("rwyljnsamsara", false);
      ByteArrayInputStream bytes = 
        new ByteArrayInputStream(this.store.getRecord(3));
      DataInputStream in = 
        new DataInputStream(bytes);
      // On a fresh store, record 3 holds one byte, so readInt throws EOFException and the catch
      // leaves every game field unchanged.
      StoryGameCanvas.game.stage = in.readInt();
      StoryGameCanvas.game.answerFlags[0] = this.store.getRecord(4);
      StoryGameCanvas.game.answerFlags[1] = this.store.getRecord(5);
      // The arrays are replaced with the stored records, so their lengths follow what was last
      // saved.
      StoryGameCanvas.game.retries = this.store.getRecord(6);
      for (int i = 0; i < StoryGameCanvas.game.retries.length; i++) {
        System.out.println(StoryGameCanvas.game.retries[i]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        this.store.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }
}
