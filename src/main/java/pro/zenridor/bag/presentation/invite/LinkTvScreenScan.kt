package pro.zenridor.bag.presentation.invite

import androidx.compose.runtime.MutableState
import pro.zenridor.bag.data.api.DeviceLoginInfo
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.tunnel.ApiTunnelController

// The QR scan flow of LinkTvScreen: scans a code and loads the device login it points to.
internal suspend fun scanAndLinkTv(
	device: DevicePermissions,
	tunnel: ApiTunnelController,
	code: MutableState<String>,
	error: MutableState<String?>,
	busy: MutableState<Boolean>,
	info: MutableState<DeviceLoginInfo?>,
	confirm: MutableState<Boolean>
) {
	// A null scan result returns with every state untouched, so no error appears.
	val raw = device.scanQr() ?: return
	val c = raw.scannedCode()
	if (c == null) {
		error.value = tr("Это не код входа BAG")
		return
	}
	code.value = c
	// Clears any earlier error; confirm turns on only after info has been loaded.
	error.value = null
	busy.value = true
	info.value = tunnel.api.deviceLoginInfo(c)
	busy.value = false
	confirm.value = true
}
