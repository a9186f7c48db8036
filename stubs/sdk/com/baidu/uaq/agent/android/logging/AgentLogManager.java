// Stand-in for the Baidu APM agent's log manager (SDK not served): hands out a log that drops messages.
package com.baidu.uaq.agent.android.logging;

public class AgentLogManager {
    private static final AgentLog INSTANCE = new AgentLog() {
        @Override
        public void log(String message) {
        }
    };

    public static AgentLog getInstance() {
        return INSTANCE;
    }
}
