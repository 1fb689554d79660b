/*
 * Part of the app server's STAND-IN (see CutPicServer): the image work, done by OpenCV.
 */
package cutpic.server;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

class ImageJobs {

    static final int ITERATIONS = 5;

    /** GrabCut inside the box; answers the subject with a transparent background. */
    static Mat grabCut(Mat image, int topX, int topY, int bottomX, int bottomY) {
        Rect box = box(image, topX, topY, bottomX, bottomY);
        Mat mask = new Mat();
        Imgproc.grabCut(image, mask, box, new Mat(), new Mat(), ITERATIONS, Imgproc.GC_INIT_WITH_RECT);
        return cutOut(image, mask);
    }

    /**
     * GrabCut from the area and the touch up mask: its white strokes keep, black strokes remove,
     * the grey fill leaves the pixel to GrabCut. The mask may be view-sized, so it is scaled.
     */
    static Mat grabCutMask(Mat image, Mat marks, int topX, int topY, int bottomX, int bottomY) {
        Rect box = box(image, topX, topY, bottomX, bottomY);
        Mat scaled = new Mat();
        Imgproc.resize(marks, scaled, image.size(), 0, 0, Imgproc.INTER_NEAREST);
        Mat mask = new Mat(image.size(), CvType.CV_8UC1, new Scalar(Imgproc.GC_BGD));
        mask.submat(box).setTo(new Scalar(Imgproc.GC_PR_FGD));
        Mat strokes = new Mat();
        Core.inRange(scaled, new Scalar(200), new Scalar(255), strokes);
        mask.setTo(new Scalar(Imgproc.GC_FGD), strokes);
        Core.inRange(scaled, new Scalar(0), new Scalar(40), strokes);
        mask.setTo(new Scalar(Imgproc.GC_BGD), strokes);
        Imgproc.grabCut(image, mask, box, new Mat(), new Mat(), ITERATIONS, Imgproc.GC_INIT_WITH_MASK);
        return cutOut(image, mask);
    }

    /** Feathers the cut's edges by blurring its alpha channel. */
    static Mat smooth(Mat cut) {
        Mat bgra = new Mat();
        if (cut.channels() == 4) {
            bgra = cut;
        } else {
            Imgproc.cvtColor(cut, bgra, cut.channels() == 1 ? Imgproc.COLOR_GRAY2BGRA : Imgproc.COLOR_BGR2BGRA);
        }
        List<Mat> channels = new ArrayList<>();
        Core.split(bgra, channels);
        Imgproc.GaussianBlur(channels.get(3), channels.get(3), new Size(7, 7), 0);
        Mat out = new Mat();
        Core.merge(channels, out);
        return out;
    }

    /**
     * The box inside the image, one pixel from its edges so GrabCut keeps some background to
     * learn from.
     */
    static Rect box(Mat image, int topX, int topY, int bottomX, int bottomY) {
        int left = Math.max(1, Math.min(topX, bottomX)), top = Math.max(1, Math.min(topY, bottomY));
        int right = Math.min(image.cols() - 1, Math.max(topX, bottomX)), bottom = Math.min(image.rows() - 1, Math.max(topY, bottomY));
        if (right - left < 2 || bottom - top < 2) {
            throw new IllegalArgumentException("the area is empty");
        }
        return new Rect(left, top, right - left, bottom - top);
    }

    static Mat cutOut(Mat image, Mat mask) {
        Mat foreground = new Mat();
        Mat probable = new Mat();
        Core.compare(mask, new Scalar(Imgproc.GC_FGD), foreground, Core.CMP_EQ);
        Core.compare(mask, new Scalar(Imgproc.GC_PR_FGD), probable, Core.CMP_EQ);
        Core.bitwise_or(foreground, probable, foreground);
        List<Mat> channels = new ArrayList<>();
        Core.split(image, channels);
        channels.add(foreground);
        Mat out = new Mat();
        Core.merge(channels, out);
        return out;
    }
}
