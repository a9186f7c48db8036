// Stand-in for DanmakuFlameMaster DanmakuTimer: the view's clock (no members used).
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
}
