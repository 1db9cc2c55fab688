/*
 * Runs one request on its own thread by passing it, with its dispatcher, to TaskQueue.addTaskOf;
 * the three-argument constructor ignores its last argument.
 */
package unnamed;

final class TaskThread extends Thread {
  private Request request;
  private TaskQueue dispatcher;

  private TaskThread(TaskQueue dispatcher, Request request) {
    this.dispatcher = dispatcher;
    this.request = request;
  }

  public final void run() {
    TaskQueue.addTaskOf(this.dispatcher, this.request);
  }

  TaskThread(TaskQueue dispatcher, Request request, TaskThread unused) {
    this(dispatcher, request);
  }
}
