/*
 * Declares the ports for reader speech. A Transport starts a request, returns a Cancel handle and
 * reports audio bytes or a Failure through Reply. Output plays clips or local speech and signals
 * Done, while Audio, Clock and Notice supply volume, time and unavailability reports.
 */
package gg.almerel.android;

/**
 * Reader speech ports.
 */
final class ReaderSpeechInterfaces {
    enum Failure {
        UNAVAILABLE,
        BUSY,
        CREDENTIAL_REJECTED,
        INVALID_AUDIO,
        TIMED_OUT,
        CANCELLED,
    }

    interface Cancel {
        void cancel();
    }

    interface Reply {
        /**
         * Receives either the audio bytes or a Failure reason for one request.
         */
        void complete(byte[] audio, Failure failure);
    }

    interface Transport {
        Cancel start(ReaderSpeechProtocol.Request request, Reply reply);

        void close();
    }

    interface Done {
        void complete(boolean completed);
    }

    interface Audio {
        void volume(float value);

        boolean isRunning();
    }

    interface Output {
        /** Plays a clip; false means the audio sink is unavailable. */
        boolean play(byte[] clip, Runnable started, Done done);

        /** Speaks the text with the local voice. */
        boolean offline(String text, float duck, Runnable started, Done done);

        void stop();

        void close();
    }

    interface Clock {
        long millis();
    }

    interface Notice {
        void unavailable(Failure reason);
    }

    private ReaderSpeechInterfaces() {}
}
