/*
 * STAND-IN for the CutPic app server, which can't be reached from here. A small HTTP server that
 * answers the app's calls under /cutpic/ with the parameter names CutPicRestClientUsage sends:
 * users and tokens, GrabCut by box or by mask (OpenCV), edge smoothing, subscription ids and trial
 * counts. The subscription check stands in for a licence check and always refuses. State lives in
 * memory. Start: mvn -f stubs/server/pom.xml compile exec:java [-Dexec.args=PORT]
 */
package cutpic.server;

import fi.iki.elonen.NanoHTTPD;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CutPicServer extends NanoHTTPD {

    static final String PREFIX = "/cutpic/";

    final Map<String, String> passwords = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();      // token -> email
    final Map<String, Integer> trialUses = new ConcurrentHashMap<>();  // email -> emailed images

    public CutPicServer(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws IOException {
        nu.pattern.OpenCV.loadLocally();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new CutPicServer(port).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("CutPic server stand-in listening on http://127.0.0.1:" + port + PREFIX);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                String value = e.getValue().get(0);
                // nanohttpd keeps a multipart text field with a Content-Type (the app sends them so)
                // as a file with no file name
                if (value == null && files.containsKey(e.getKey())) {
                    value = new String(Files.readAllBytes(Paths.get(files.get(e.getKey()))), StandardCharsets.UTF_8);
                }
                params.put(e.getKey(), value);
            }
            String path = session.getUri();
            if (!path.startsWith(PREFIX)) {
                return json(Response.Status.NOT_FOUND, "{\"detail\": \"Not found.\"}");
            }
            String endpoint = path.substring(PREFIX.length());
            System.out.println(session.getMethod() + " " + path);
            switch (endpoint) {
                case "create_user/":
                    return createUser(params);
                case "get_auth_token/":
                    return authToken(params);
                default:
                    break;
            }
            String email = tokens.get(tokenOf(session.getHeaders().get("authorization")));
            if (email == null) {
                return json(Response.Status.UNAUTHORIZED, "{\"detail\": \"Invalid token.\"}");
            }
            switch (endpoint) {
                case "run_grab_cut/":
                    return png(ImageJobs.grabCut(image(files, "subject_image", Imgcodecs.IMREAD_COLOR),
                            intParam(params, "topX"), intParam(params, "topY"), intParam(params, "bottomX"), intParam(params, "bottomy")));
                case "run_grab_cut_mask/":
                    int topX = intParam(params, "topX"), topY = intParam(params, "topY");
                    return png(ImageJobs.grabCutMask(image(files, "subject_image", Imgcodecs.IMREAD_COLOR),
                            image(files, "mask_image", Imgcodecs.IMREAD_GRAYSCALE),
                            topX, topY, topX + intParam(params, "areaWidth"), topY + intParam(params, "areaHeight")));
                case "run_smooth_cut_image/":
                    return png(ImageJobs.smooth(image(files, "cut_image", Imgcodecs.IMREAD_UNCHANGED)));
                case "subscription_data/":
                    return json(Response.Status.OK, "{\"subscription_id\": \"" + UUID.randomUUID() + "\"}");
                case "verify_subscription/":
                    return json(Response.Status.OK, "{\"valid_subscription\": \"false\"}");
                case "trial_use/":
                    return json(Response.Status.OK, "{\"trial_uses\": " + trialUses.getOrDefault(email, 0) + "}");
                case "update_trial/":
                    return json(Response.Status.OK, "{\"trial_uses\": " + trialUses.merge(email, 1, Integer::sum) + "}");
                default:
                    return json(Response.Status.NOT_FOUND, "{\"detail\": \"Not found.\"}");
            }
        } catch (IllegalArgumentException e) {
            System.out.println("  refused: " + e.getMessage());
            return json(Response.Status.BAD_REQUEST, "{\"detail\": \"" + e.getMessage() + "\"}");
        } catch (IOException | ResponseException e) {
            return json(Response.Status.INTERNAL_ERROR, "{\"detail\": \"" + e.getMessage() + "\"}");
        }
    }

    Response createUser(Map<String, String> params) {
        String email = required(params, "email");
        String password = required(params, "password");
        if (passwords.putIfAbsent(email, password) != null) {
            return json(Response.Status.BAD_REQUEST, "{\"email\": [\"user with this email already exists.\"]}");
        }
        return json(Response.Status.CREATED, "{\"email\": \"" + email + "\"}");
    }

    Response authToken(Map<String, String> params) {
        String email = required(params, "email");
        String password = passwords.get(email);
        if (password == null) {
            return json(Response.Status.NOT_FOUND, "{\"detail\": \"Not found.\"}");
        }
        if (!password.equals(required(params, "password"))) {
            return json(Response.Status.BAD_REQUEST, "{\"non_field_errors\": [\"Invalid email or password\"]}");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        return json(Response.Status.OK, "{\"token\": \"" + token + "\", \"email\": \"" + email + "\"}");
    }

    static String tokenOf(String header) {
        return (header != null && header.startsWith("Token ")) ? header.substring(6).trim() : "";
    }

    static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    static int intParam(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(required(params, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be a whole number");
        }
    }

    static Mat image(Map<String, String> files, String name, int flags) {
        // nanohttpd 2.3.1 numbers the field names of every file part after the first
        String path = null;
        for (Map.Entry<String, String> file : files.entrySet()) {
            if (file.getKey().matches(name + "\\d*")) {
                path = file.getValue();
            }
        }
        Mat image = path == null ? new Mat() : Imgcodecs.imread(path, flags);
        if (image.empty()) {
            throw new IllegalArgumentException(name + " is not an image");
        }
        return image;
    }

    static Response json(Response.Status status, String body) {
        return newFixedLengthResponse(status, "application/json", body);
    }

    static Response png(Mat image) {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".png", image, bytes);
        byte[] data = bytes.toArray();
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(data), data.length);
    }
}
