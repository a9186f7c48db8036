package com.talletia.ifun.view;

/**
 * Each direction is queried on its own; an implementation may allow down, up, both or neither.
 */
public interface PullStateProvider {

    /**
     * @return whether can pull down
     */
    boolean canPullDown();

    /**
     * @return whether can pull up
     */
    boolean canPullUp();


}
