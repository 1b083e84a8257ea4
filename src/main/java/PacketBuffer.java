/**
 * 带位置信息的数据缓冲
 * 
 */

public final class PacketBuffer {
    RingBuffer buffer;
    byte[] data;

    /**
     * 对象构造
     * @param n	未使用
     */
    public PacketBuffer(final int n) {
        // Position, flag and data live in a 20-byte RingBuffer; this class forwards to it.
        this.buffer = new RingBuffer(this, 20);
        this.setPosition(0, 0);
    }

    /**
     * 获取数据
     * @return	数据
     */
    final byte[] getData() {
        return this.data;
    }

    /**
     * 设置位置
     * @param x	X坐标
     * @param y	Y坐标
     */
    public final void setPosition(final int x, final int y) {
        this.buffer.posX  =x;
        this.buffer.posY  =y;
    }

    /**
     * 获取标志
     * @return	标志
     */
    public final boolean hasFlag() {
        return this.buffer.getFlag();
    }

    /**
     * 设置标志
     * @param flag	标志
     */
    public final void setFlag(final boolean flag) {
        this.buffer.setFlag( flag);
    }

    /**
     * 装载数据
     * @param data	数据
     */
    public final void setData(final byte[] data) {
        // Data longer than 20 bytes does not fit the ring buffer's array. The array itself is kept
        // by reference for getData.
        this.buffer.load(data);
        this.data = data;
    }

    /**
     * 移动位置
     * @param incX	X轴移动步长
     * @param incY	Y轴移动步长
     */
    public final void movePosition(final int incX, final int incY) {
        this.buffer.posX += incX;
        this.buffer.posY += incY;
    }

    /**
     * 获取X坐标
     * @return	X坐标
     */
    public final int getPosX() {
        return this.buffer.posX;
    }

    /**
     * 获取Y坐标
     * @return	Y坐标
     */
    public final int getPosY() {
        return this.buffer.posY;
    }
}
