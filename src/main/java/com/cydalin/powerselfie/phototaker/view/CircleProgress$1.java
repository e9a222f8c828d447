package com.cydalin.powerselfie.phototaker.view;

import android.os.Handler;
import android.os.Message;

class CircleProgress$1 extends Handler
{

    final CircleProgress progressView;

    CircleProgress$1(CircleProgress circleprogress)
    {
        progressView = circleprogress;
    }

    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            case 16:
                // Each tick adds frameDelay to elapsed. With 20 ms ticks, max 1000 is reached
                // after 50 ticks. Progress is then pinned to max and stop() notifies the listener.
                if (progressView.running)
                {
                    progressView.elapsed = progressView.elapsed + (float)progressView.frameDelay;
                    progressView.setProgress((int)progressView.elapsed);
                    if (progressView.elapsed >= (float)progressView.max)
                    {
                        progressView.setProgress(progressView.max);
                        progressView.stop();
                    }
                }
                break;
            default:
                break;
        }
    }
}
