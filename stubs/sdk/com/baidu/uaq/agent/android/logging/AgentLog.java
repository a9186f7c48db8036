// Stand-in for the Baidu APM agent's log interface (SDK not served): only what UrlUtils uses.
package com.baidu.uaq.agent.android.logging;

public interface AgentLog {
    void log(String message);
}
