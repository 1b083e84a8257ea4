/*
 * Opens or creates the three record stores ds0, ds1 and ds2 on construction and reports whether a
 * given one holds records.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * RMS 数据集（ds0~ds2）
 */
public final class RecordStores {
	// RMS管理类
  RecordStore[] stores = new RecordStore[3];

  /**
  * 打开（必要时创建）存档记录集
  * @param screen	游戏画布（未使用）
  */
  public RecordStores(final BattleCanvas screen) {
    for (int i = 0; i < this.stores.length; ++i) {
      try {
        // A failed open is printed and leaves that entry null.
        this.stores[i] = RecordStore.openRecordStore(new StringBuffer().append("ds").append(i).toString(), true);
      } catch (RecordStoreFullException e) {
        e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
        e.printStackTrace();
      } catch (RecordStoreException e) {
        e.printStackTrace();
      }
    }
  }

  final boolean hasRecords(final int n) {
    try {
      // n must be 0..2; a store that is empty or not open counts as having no records.
      if (this.stores[n].getNumRecords() == 0) {
        return false;
      }
    }
    catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }


}
