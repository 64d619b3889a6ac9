package pro.zenridor.bag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zenridor.bag.domain.ServerSelection
import pro.zenridor.bag.domain.TunnelState
import pro.zenridor.bag.presentation.home.HomeViewModel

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

    private fun idle() = waitFor { !vm.ui.value.busy }

    @Test fun tapsAreIgnoredUntilTheServiceHasAnswered() {
        vm.toggle()
        Thread.sleep(300)
        assertEquals(TunnelState.Unknown, tunnel.state.value)
        assertTrue(stand.service.sessions.isEmpty())
    }

    @Test fun aSecondTapWithin700msIsIgnoredAndATapWhileConnectingDisconnects() {
        stand.signIn()
        vm.toggle()
        waitFor { stand.session().state != "disconnected" }
        idle()
        vm.toggle()
        Thread.sleep(200)
        assertTrue(stand.session().state != "disconnected")
        assertEquals(TunnelState.Connecting, tunnel.state.value)
        Thread.sleep(550)
        vm.toggle()
        waitFor { tunnel.state.value == TunnelState.Disconnected }
        assertEquals("disconnected", stand.session().state)
        assertNull(vm.ui.value.error)
    }

    @Test fun aTapWhileBusyIsIgnored() {
        stand.signIn()
        runBlocking { tunnel.connect(ServerSelection.Auto) }
        waitFor { stand.session().state == "connected" }
        runBlocking { tunnel.refresh() }
        vm.connectWithoutPQ()
        vm.toggle()
        waitFor { stand.session().generation >= 2 }
        idle()
        Thread.sleep(200)
        assertTrue(stand.session().state != "disconnected")
    }

    @Test fun pqRefusalRaisesTheFlagInsteadOfText() {
        stand.signIn()
        vm.select(ServerSelection.Server("Финляндия"))
        vm.toggle()
        waitFor { vm.ui.value.pqFailed }
        assertNull(vm.ui.value.error)
    }

    @Test fun ratesComeFromTwoSnapshotsAndNegativeDeltasClampToZero() {
        stand.signIn()
        runBlocking { tunnel.connect(ServerSelection.Auto) }
        waitFor { stand.session().state == "connected" }
        runBlocking { tunnel.refresh() }
        Thread.sleep(300)
        runBlocking { tunnel.refresh() }
        waitFor { vm.ui.value.downRate > 0 && vm.ui.value.upRate > 0 }
        // The service's counters start again from zero, as after a restart of the tunnel.
        synchronized(stand.session()) {
            stand.session().up = 0; stand.session().down = 0; stand.session().countedAt = System.currentTimeMillis()
        }
        runBlocking { tunnel.refresh() }
        waitFor { vm.ui.value.downRate == 0.0 && vm.ui.value.upRate == 0.0 }
    }
}
