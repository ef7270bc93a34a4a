/* Stand-in for the libffmpeg wrapper, which no registry here serves: it runs this machine's ffmpeg program. */
package com.github.kohiyadav.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
