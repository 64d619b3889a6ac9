package pro.zenridor.bag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import pro.zenridor.bag.data.api.BagApi
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.presentation.home.HomeViewModel
import pro.zenridor.bag.tunnel.ApiTunnelController

class HomeViewModelTest {
    private val stand = Stand()
    private val tunnel = stand.tunnel
    private val vm = HomeViewModel(tunnel)

    private val scope = CoroutineScope(Dispatchers.Default)

    /** Keeps [HomeViewModel.ui] collected, as the screen does. */
    @Before fun watch() { scope.launch { vm.ui.collect {} } }

    @After fun stop() {
        scope.cancel()
        stand.service.stop()
    }

    @Test fun aTapBeforeTheServiceHasAnsweredIsIgnored() {
        stand.signIn()
        runBlocking { tunnel.api.connect(null, true) }
        waitFor { stand.device().state == "connected" }
        // A window that has not heard from the service yet.
        val fresh = ApiTunnelController(BagApi("http://127.0.0.1:${stand.service.port}"))
        val early = HomeViewModel(fresh)
        early.toggle()
        runBlocking { fresh.refresh() }
        // Had the first tap counted, it would have connected again and kept this one out.
        early.toggle()
        waitFor { stand.device().state == "disconnected" }
    }

    @Test fun aTapWhileBusyIsIgnored() {
        stand.signIn()
        runBlocking { tunnel.connect(ServerSelection.Auto) }
        waitFor { stand.device().state == "connected" }
        runBlocking { tunnel.refresh() }
        val before = stand.device().generation
        vm.connectWithoutPQ()
        vm.toggle()
        waitFor { stand.device().generation > before && stand.device().state == "connected" && !vm.ui.value.busy }
        // One reconnection and no disconnection.
        assertEquals(before + 1, stand.device().generation)
    }

    @Test fun ratesComeFromTwoSnapshotsAndNegativeDeltasClampToZero() {
        stand.signIn()
        runBlocking { tunnel.connect(ServerSelection.Auto) }
        waitFor { stand.device().state == "connected" }
        waitFor { runBlocking { tunnel.refresh() }; vm.ui.value.downRate > 0 && vm.ui.value.upRate > 0 }
        // The service's counters start again from zero, as after a restart of the tunnel.
        synchronized(stand.device()) {
            stand.device().up = 0; stand.device().down = 0; stand.device().countedAt = System.currentTimeMillis()
        }
        runBlocking { tunnel.refresh() }
        waitFor { vm.ui.value.downRate == 0.0 && vm.ui.value.upRate == 0.0 }
    }
}
