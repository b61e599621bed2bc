/*
 * Serializable course content item with public mutable fields for video, file and test data. The
 * int fields default to 0, while scoredMarks, videoMaxCount, videoMaxDuration, lastSeek and
 * durationInMiliSecond are boxed and default to null, so code must check them before unboxing.
 */
package co.valmera.app.data.model.videostore.content;

import java.io.Serializable;

/** A content item of a course: video, file or test. */
public class ContentBaseModel implements Serializable {
    public int id, isTestNative, testId, numberOfAttemptsRemaining, totalAttempts, courseId, status, isSamplingEnabled;
    public String name, url, cmsAccessToken, testUrl, videoType, vidKey, description, thumbnailUrl, watermarkUrl, type;
    public Double scoredMarks;
    public Integer videoMaxCount;
    public Long videoMaxDuration, lastSeek, durationInMiliSecond;
    public long videoDurationAvailable, samplingDuration;
}
