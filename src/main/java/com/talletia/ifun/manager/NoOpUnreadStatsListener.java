package com.talletia.ifun.manager;

/**
 * A StatsListener that does nothing; listeners override what they show.
 */
public class NoOpUnreadStatsListener implements UnreadStatsManager.StatsListener {
    @Override
    public void onStatsLoaded(int fans, int praise, int comments, int total) {
    }
}
