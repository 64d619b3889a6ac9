package pro.zenridor.bag.presentation.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import pro.zenridor.bag.design.BagColors
import pro.zenridor.bag.design.components.BagGroup
import pro.zenridor.bag.design.components.BagIcons
import pro.zenridor.bag.design.components.BagPlate
import pro.zenridor.bag.design.components.BagRow
import pro.zenridor.bag.design.components.BagTextButton
import pro.zenridor.bag.l10n.tr
import pro.zenridor.bag.platform.DevicePermissions
import pro.zenridor.bag.platform.Permissions

/**
 * System permissions/battery setup for reliable connectivity. Read-only facts from
 * [DevicePermissions]; the system owns the prompts and the composable surfaces missing items.
 * Shows nothing until the state is loaded or when nothing is missing.
 */
@Composable
fun PermissionsCard(dev: DevicePermissions) {
	var perm by remember { mutableStateOf<Permissions?>(null) }
	val scope = rememberCoroutineScope()

	// Writes only when the loaded value differs from the held one, so an unchanged load leaves the
	// state as it is.
	suspend fun refresh() { dev.load().let { if (perm != it) perm = it } }
	LaunchedEffect(Unit) { refresh() }
	// ON_RESUME covers “returned from the system Settings screen”.
	LifecycleResumeEffect(Unit) {
		// The resume block is not suspending, so the load runs in the composition's scope.
		scope.launch { refresh() }
		// Nothing to undo on pause or dispose.
		onPauseOrDispose {}
	}

	val warn = BagColors.warn
	// Returning here leaves the effects above registered, so a later refresh can still make the
	// card appear; keep them before this return.
	val state = perm ?: return
	val rows: List<@Composable () -> Unit> = buildList {
		if (!state.notifications) {
			add {
				BagRow(
					tr("Разрешить уведомления"),
					tr("Без них Android закрывает туннель в фоне."),
					{ BagPlate(BagIcons.Info, warn) },
					trailing = {},
					onClick = { scope.launch { dev.requestNotifications(); refresh() } },
				)
			}
		}
		// OEM background-kill settings can't be read through system APIs, so the user flips them
		// by hand in the vendor's settings and confirms with «Готово». `transsion` gets specific
		// steps; every other vendor gets the generic text. Non-OEM devices (vendor empty) skip
		// this row. The row opens App Info; once confirmed, it disappears.
		val vendor = dev.backgroundVendor
		// `backgroundConfirmed` also hides the battery row below, so one «Готово» clears whichever
		// background row is shown.
		if (vendor.isNotEmpty() && !state.backgroundConfirmed) {
			add {
				BagRow(
					tr("Работа в фоне"),
					if (vendor == "transsion") tr(
						"Разрешите Bag route запуск в фоне: «Настройки» → «Приложения» → Bag route → «Автозапуск» и «Батарея» → «Без ограничений». Иначе после перезагрузки туннель не включится сам. Сделали — нажмите «Готово»."
					) else tr(
						"Включите «Автозапуск» и в «Контроле активности» — «Нет ограничений». Иначе MIUI выключает туннель."
					),
					{ BagPlate(BagIcons.Warning, warn) },
					trailing = {
						BagTextButton(tr("Готово"), {
							// Confirm first so the following reload sees it and the row drops out.
							scope.launch {
								dev.confirmBackground()
								refresh()
							}
						})
					},
					onClick = { dev.openAppSettings() },
				)
			}
		}
		// Battery-optimization row for devices without a known vendor: opens the system prompt.
		// Hidden once the exemption is granted or the user has confirmed it with «Готово».
		if (vendor.isEmpty() && !state.batteryUnrestricted && !state.backgroundConfirmed) {
			add {
				BagRow(
					tr("Работа в фоне"),
					tr("Найдите Bag route в списке и выберите «Не оптимизировать» — иначе телефон выключает туннель при погашенном экране."),
					{ BagPlate(BagIcons.Bolt, warn) },
					trailing = {
						BagTextButton(tr("Готово"), {
							scope.launch {
								dev.confirmBackground()
								refresh()
							}
						})
					},
					onClick = { scope.launch { dev.requestBattery(); refresh() } },
				)
			}
		}
	}
	// With nothing missing, neither the group header nor its trailing spacer is emitted, leaving
	// no gap.
	if (rows.isEmpty()) return

	BagGroup(tr("ЧТОБЫ ТУННЕЛЬ НЕ ОТКЛЮЧАЛСЯ"), items = rows)
	Spacer(Modifier.height(16.dp))
}
