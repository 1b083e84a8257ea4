/**
 * 游戏线程对象
 */

final class GameThread extends Thread {
  private BattleCanvas screen;

  /**
   * 载入游戏线程
   *
   * @param screen 游戏画布
   */
  GameThread(final BattleCanvas screen) {
    this.screen = screen;
  }

  /**
   * 运行游戏主循环
   */
  public final void run() {
    // Blocks in the canvas loop; this thread ends when runLoop returns.
    this.screen.runLoop();
  }
}
