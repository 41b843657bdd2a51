package evvirel.archerytimer.ui

import evvirel.archerytimer.domain.sync.PeerDescriptor

/**
 * What an opened link resolved to: this device's own session, a host peer, or nothing valid.
 */
sealed interface OpenedLink {
  /**
   * Every outcome carries the serial, so repeated opens of the same link stay distinct.
   */
  val serial: Int

  data class Own(override val serial: Int) : OpenedLink

  data class Host(val peer: PeerDescriptor, override val serial: Int) : OpenedLink

  data class Invalid(override val serial: Int) : OpenedLink
}
