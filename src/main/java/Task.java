/** A task's goal as a script step sees it. */
public class Task {
    public int target;
}
