package taskapi;

import app.tasks.TaskImpl;

/**
 * The producer side of a task: completes the task it hands out.
 */
public class TaskCompletionSource {
    private final TaskImpl task = new TaskImpl();

    public Task getTask() {
        return this.task;
    }

    public void setResult(Object result) {
        this.task.setResult(result);
    }

    public void setException(Exception exception) {
        this.task.setException(exception);
    }
}
