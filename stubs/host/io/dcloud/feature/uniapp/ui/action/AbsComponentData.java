/*
 * Stand-in for the uni-app runtime's AbsComponentData, the component's node data from the page;
 * the plugin only hands it on.
 */
package io.dcloud.feature.uniapp.ui.action;

public abstract class AbsComponentData {
}
