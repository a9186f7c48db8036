// Stand-in for DanmakuFlameMaster IDanmakus: a set of danmaku a parser yields.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
}
