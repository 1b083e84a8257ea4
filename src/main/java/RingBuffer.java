/**
 * 循环字节缓冲（附带坐标和标志）
 */

final class RingBuffer {
    private byte[] data;         // 缓冲数据
    private int index;                     // 当前读取索引
    private int length;                    // 有效数据长度
    private boolean flag;               // 标志
	public int posX;
	public int posY;

    /**
     * 建立缓冲
     * @param packetbuffer	所属对象（未使用）
     * @param n    缓冲容量
     */
    public RingBuffer(final PacketBuffer packetbuffer, final int n) {
        // Until load runs, length equals the capacity, so advance cycles through all n bytes.
        this.length = n;
        this.data = new byte[n];
    }

    /**
     * 设置标志
     * @param flag	标志
     */
    public final void setFlag(final boolean flag) {
        this.flag = flag;
    }

    /**
     * 获取标志
     * @return	标志
     */
    public final boolean getFlag() {
        return this.flag;
    }

    /**
     * 装载数据并重置索引
     * @param array	数据
     */
    public final void load(final byte[] array) {
        // The array must not exceed the capacity given at construction; only its length bytes
        // become readable.
        this.length = array.length;
        for (int i = 0; i < this.length; ++i) {
            this.data[i] = array[i];
        }
        this.index = 0;
    }

    /**
     * 移动索引，到末尾后回到开头
     */
    public final void advance() {
        // With length 3 the index goes 0, 1, 2, 0.
        if (++this.index >= this.length) {
            this.index = 0;
        }
    }

    /**
     * 获取当前索引处的数据
     * @return	当前数据
     */
    public final int current() {
        // The byte is sign-extended, so 0xFF reads as -1.
        return this.data[this.index] ;
    }

}
