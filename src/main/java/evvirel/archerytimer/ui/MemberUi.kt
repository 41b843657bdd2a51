package evvirel.archerytimer.ui

import androidx.compose.runtime.Immutable

import evvirel.archerytimer.application.RemoteSession
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor

/**
 * A session member as the UI shows it: its peer, the link state, the last sync failure if any,
 * and the remote session it belongs to.
 */
@Immutable
data class MemberUi(
  val peer: PeerDescriptor,
  val link: RemoteSession.Link,
  val failure: SyncError?,
  val session: RemoteSession,
)
