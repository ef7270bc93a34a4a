/* Stand-in for the libffmpeg wrapper, which no registry here serves: it runs this machine's ffmpeg program. */
package com.github.kohiyadav.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
