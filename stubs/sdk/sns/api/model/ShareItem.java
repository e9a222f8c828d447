package sns.api.model;

/**
 * Stand-in for the social-network SDK's share task model (sns.api.model.ShareItem), which no
 * registry serves: one image to upload to one platform, with its text, location, mention, topic
 * and creation time, and the task's state as the upload service reports it. Plain data, no
 * network.
 */
public class ShareItem {
    public static final int STATE_WAITING = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    private final String imagePath;
    private final String target;
    private final String text;
    private final String location;
    private final String mention;
    private final String topic;
    private final String time;
    private int fileSize;
    private volatile int state = STATE_WAITING;
    private volatile int result;

    public ShareItem(String imagePath, String target, String text, String location, String mention,
            String topic, String time) {
        this.imagePath = imagePath;
        this.target = target;
        this.text = text;
        this.location = location;
        this.mention = mention;
        this.topic = topic;
        this.time = time;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getTarget() {
        return target;
    }

    public String getText() {
        return text;
    }

    public String getLocation() {
        return location;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The upload service's result code for this task (SnsApi.RESULT_*), valid once finished. */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
