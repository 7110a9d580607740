package vision;

import taskapi.Task;

/**
 * Base of the analyzers: each analyses a frame in the background and returns a task of its
 * results.
 */
public abstract class VisionAnalyzer {

    public abstract Task analyseFrameAsync(VisionFrame frame);
}
