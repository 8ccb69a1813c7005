/*
 * Stand-in for the uni-app runtime's AbsVContainer, the parent container of a component; the
 * plugin only hands it on.
 */
package io.dcloud.feature.uniapp.ui.component;

public abstract class AbsVContainer {
}
