/*
 * Loads records from a text resource at construction into up to 90 names and six-value stat rows,
 * with stats column 0 as the level. collectEligible stores the 1-based row numbers of rows near a
 * given level in eligibleIds, and countEligible counts the nonzero entries, so 0 means no row.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 敌人数据库
 */

public final class NpcTable {
	// 解析状态
  private byte parseState = 0;
  // 字段
  private String[] fields = new String[7];
  // 怪物名称
  String[] names = new String[90];
  // 怪物属性
  short[][] stats = new short[90][6];
  // 匹配级别条件怪物ID
  short[] eligibleIds =new short[90];
  private short rowCount;
  private byte eligibleCount;

  private int fieldStart =0,fieldIndex=0;

  /**
   * 对象构造
   */
  public NpcTable() {
    this.loadFile("/file/npc.txt");
  }


  /**
   * 筛选等级在 (level-1)（最低为1）到 level 之间的敌人
   * @param level   当前等级
   */
  final void collectEligible(final byte level) {
    this.eligibleCount =0;int i = 0;
    // A fresh array on each call, so the slots past the matches stay 0 for countEligible.
    this.eligibleIds = new short[90];
    for (;i<90;i++) {
      int n = level-1;

      // 匹配-1/+0 范围级别敌人
      int varlevel = n < 1 ? 1 : n;
      // Accepts levels max(level-1, 1)..level: level 5 gives 4..5 and level 1 gives 1..1; unfilled
      // rows have level 0 and always fail.
      if (this.stats[i][0] < varlevel || this.stats[i][0] > level) {
          continue;
      }
      this.eligibleIds[this.eligibleCount] = (short) (i+1);
      this.eligibleCount++;

    }
  }

  final short countEligible() {
    short count = 0;int i=0;
    for(;i<90;i++){
      if(this.eligibleIds[i] !=0 ){
        count++;
      }
    }
    return count;
  }


  /**
  * 解析Txt格式文档
  * @param filename	敌人数据Txt文档
  */
  private void loadFile(final String filename) {

    InputStream inputStream = this.getClass().getResourceAsStream(filename);
    if (inputStream == null) {
      return;
    }
    ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
    try {

      // 略过UTF-8的BOM（3字节）
      inputStream.skip(3);
      
      // Reading starts after skip(3), so the file must begin with a 3-byte BOM or its first three
      // bytes are lost.
      int n = -1;
      while (-1 != (n = inputStream.read())) {
        byteOS.write( n );
      }
      byte[] byteData = byteOS.toByteArray();
      this.parseText(new String(byteData, "UTF-8"));

      inputStream.close();
      byteOS.close();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }


  private void parseText(String str) {
    // A space ends a field and ';' ends a record: '3 Name 10 20 30 40 50 ;' gives level 3, name
    // 'Name' and stats 10..50, and fieldIndex wraps to 0 after the fifth value. Each field, the
    // last one included, needs a trailing space.
    for (int i = 0, strLen = str.length(); i < strLen; ++i) {
      if (str.charAt(i) == ' ') {
        switch (this.parseState) {
          case 0:
            this.fields[0] = str.substring(fieldStart, i);
            this.parseState = 1;
            break;
          case 1:
            this.fields[1] = str.substring(fieldStart, i);
            this.parseState = 2;
            break;
          case 2:
            this.fields[2 + this.fieldIndex] = str.substring(fieldStart, i);
            if (this.fieldIndex < 4) {
              ++this.fieldIndex;
            } else {
              this.fieldIndex = 0;
            }
            break;
        }
        fieldStart = i + 1;
      }
      if (str.charAt(i) == ';') {
        this.parseState = 0;
        // Skips the two characters after ';', such as a CR LF pair, so that the next record starts
        // at its first field.
        i += 2;
        fieldStart = i + 1;

        this.names[this.rowCount] = this.fields[1];
        this.stats[this.rowCount][0] = Short.parseShort(this.fields[0]);
        this.stats[this.rowCount][1] = Short.parseShort(this.fields[2]);
        this.stats[this.rowCount][2] = Short.parseShort(this.fields[3]);
        this.stats[this.rowCount][3] = Short.parseShort(this.fields[4]);
        this.stats[this.rowCount][4] = Short.parseShort(this.fields[5]);
        this.stats[this.rowCount][5] = Short.parseShort(this.fields[6]);
        this.rowCount++;

      }
    }
  }


}
