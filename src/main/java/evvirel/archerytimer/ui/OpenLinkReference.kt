/*
 * Returns a bound reference to the container's openLink to use as a callback.
 */
package evvirel.archerytimer.ui

internal fun openLinkReference(container: AppContainerApi): (String) -> Unit = container::openLink
