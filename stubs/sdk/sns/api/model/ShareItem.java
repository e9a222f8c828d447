package sns.api.model;

/**
 * Stand-in for the social-network SDK's share task model (sns.api.model.ShareItem), which no
 * registry serves: one image to upload to one platform, its file size, and the task's state as
 * the upload service reports it. The text, location, mention, topic and creation time it is made
 * with are not kept: nothing reads them here. Plain data, no network.
 */
public class ShareItem {
    public static final int STATE_WAITING = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    private final String imagePath;
    private final String target;
    private int fileSize;
    private volatile int state = STATE_WAITING;

    public ShareItem(String imagePath, String target, String text, String location, String mention,
            String topic, String time) {
        this.imagePath = imagePath;
        this.target = target;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getTarget() {
        return target;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
