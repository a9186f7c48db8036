/*
 * Merges the comment, dynamic and praise operation sets into one interface.
 */
package com.talletia.ifun.DiscoveryModual.api;

public interface DiscoveryApi extends CommentApi, DynamicApi, PraiseApi{
}
