package tasks;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TaskTest {

  @Test
  public void listenersAreCalledOnCompletion() {
    List<Task<String>> calls = new ArrayList<>();
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    Task<String> task = source.getTask();
    task.addOnCompleteListener(Runnable::run, calls::add);
    assertTrue(calls.isEmpty());
    source.setResult("done");
    assertTrue(task.isComplete());
    task.addOnCompleteListener(Runnable::run, calls::add);
    assertEquals(2, calls.size());
    assertSame(task, calls.get(0));
    assertThrows(IllegalStateException.class, () -> source.setResult("again"));

    TaskCompletionSource<String> failing = new TaskCompletionSource<>();
    failing.getTask().addOnCompleteListener(Runnable::run, calls::add);
    Exception e = new Exception();
    assertTrue(failing.trySetException(e));
    assertFalse(failing.trySetException(new Exception()));
    assertEquals(3, calls.size());
    assertSame(e, failing.getTask().getException());
  }
}
