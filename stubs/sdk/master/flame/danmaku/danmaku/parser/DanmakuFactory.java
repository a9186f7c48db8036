// Stand-in for DanmakuFlameMaster DanmakuFactory: makes an empty danmaku of the given type.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
    public BaseDanmaku createDanmaku(int type) {
        return new BaseDanmaku();
    }
}
