package app.call

import app.call.RestartPolicy.RestartAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RestartPolicyTest {
  @Test
  fun autoRestartNeedsActiveDeliveryWithUrlAndNoSwipeStop() {
    assertTrue(RestartPolicy.mayAutoRestart(true, true, true, false, false))
    assertFalse(RestartPolicy.mayAutoRestart(false, true, true, false, true))
    assertFalse(RestartPolicy.mayAutoRestart(true, false, true, false, true))
    assertFalse(RestartPolicy.mayAutoRestart(true, true, true, true, true))
  }

  @Test
  fun withoutKeepAliveOnlyWhileTheAppHasATask() {
    assertTrue(RestartPolicy.mayAutoRestart(true, true, false, false, true))
    assertFalse(RestartPolicy.mayAutoRestart(true, true, false, false, false))
  }

  @Test
  fun taskRemovalReschedulesStopsOrLeavesAlone() {
    assertEquals(RestartAction.RESCHEDULE_RESTART, RestartPolicy.taskRemovedAction(false, true, true, true))
    assertEquals(RestartAction.STOP, RestartPolicy.taskRemovedAction(false, true, true, false))
    assertEquals(RestartAction.NOTHING, RestartPolicy.taskRemovedAction(true, true, true, true))
    assertEquals(RestartAction.NOTHING, RestartPolicy.taskRemovedAction(false, false, true, true))
    assertEquals(RestartAction.NOTHING, RestartPolicy.taskRemovedAction(false, true, false, false))
  }
}
