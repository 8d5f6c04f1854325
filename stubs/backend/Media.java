/*
 * Stands in for the messages service's media store. PUT https://messages.messaging.example/messages/<uuid>/media
 * (Auth; body the file, Content-Type its type) keeps the bytes and answers {Url, Width, Height,
 * ContentType, ThumbnailUrl}, the size and type read from the bytes: a picture through ImageIO, a
 * video/* upload from its MP4 track header, for which a JPEG frame of that size is the thumbnail.
 * https://media.zenvafen.co/media/<uuid>[/thumbnail] serves them back to any signed-in account.
 * While down (setDown) both answer 503, as during an outage. Runs outside Robolectric: no android.*.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class Media {
    private static final String MEDIA_URL_BASE = "https://media.zenvafen.co/media/";
    private static final Pattern UPLOAD = Pattern.compile("/messages/([^/]+)/media");
    private static final Pattern DOWNLOAD = Pattern.compile("/media/([^/]+?)(/thumbnail)?");
    private static final Map<String, Stored> stored = new HashMap<>();
    private static volatile boolean down;

    private static final class Stored {
        final String contentType;
        final byte[] bytes;
        final byte[] thumbnail;

        Stored(String contentType, byte[] bytes, byte[] thumbnail) {
            this.contentType = contentType;
            this.bytes = bytes;
            this.thumbnail = thumbnail;
        }
    }

    private Media() {
    }

    /** While down, uploads and downloads answer 503. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    /** Serves the upload on the messages host and the downloads on the media host. */
    static void serve(HttpExchange exchange, String path) throws IOException, JSONException {
        String host = Objects.toString(exchange.getRequestHeaders().getFirst("Host"), "")
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String method = exchange.getRequestMethod();
        Matcher upload = UPLOAD.matcher(path);
        Matcher download = DOWNLOAD.matcher(path);
        if (Store.numberOfToken(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            send(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (down) {
            send(exchange, 503, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("messages.messaging.example") && upload.matches() && "PUT".equals(method)) {
            upload(exchange, upload.group(1));
        } else if (host.equals("media.zenvafen.co") && download.matches() && "GET".equals(method)) {
            Stored media;
            synchronized (stored) {
                media = stored.get(download.group(1));
            }
            boolean thumbnail = download.group(2) != null;
            if (media == null || (thumbnail && media.thumbnail == null)) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, thumbnail ? "image/jpeg" : media.contentType, thumbnail ? media.thumbnail : media.bytes);
            }
        } else {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void upload(HttpExchange exchange, String uuid) throws IOException, JSONException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String declared = Objects.toString(exchange.getRequestHeaders().getFirst("Content-Type"), "");
        String contentType;
        int width;
        int height;
        byte[] thumbnail = null;
        if (declared.startsWith("video/")) {
            int[] size = mp4Size(ByteBuffer.wrap(bytes));
            if (size == null) {
                send(exchange, 400, "application/json", "{\"e\":1}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            contentType = declared.replaceAll(";.*$", "");
            width = size[0];
            height = size[1];
            thumbnail = frame(width, height);
        } else {
            String format = null;
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    reader.setInput(in);
                    format = reader.getFormatName().toLowerCase(Locale.ROOT);
                    width = reader.getWidth(0);
                    height = reader.getHeight(0);
                } else {
                    width = height = 0;
                }
            }
            if (format == null) {
                send(exchange, 400, "application/json", "{\"e\":1}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            contentType = "image/" + (format.equals("jpg") ? "jpeg" : format);
        }
        synchronized (stored) {
            stored.put(uuid, new Stored(contentType, bytes, thumbnail));
        }
        JSONObject answer = new JSONObject()
                .put("Url", MEDIA_URL_BASE + uuid)
                .put("Width", width)
                .put("Height", height)
                .put("ContentType", contentType)
                .put("ThumbnailUrl", thumbnail == null ? JSONObject.NULL : MEDIA_URL_BASE + uuid + "/thumbnail");
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The width and height of the first visual track: the last two 16.16 fields of a track header
     * (moov/trak/tkhd), or null when the bytes hold none.
     */
    private static int[] mp4Size(ByteBuffer boxes) {
        while (boxes.remaining() >= 8) {
            int start = boxes.position();
            long size = boxes.getInt() & 0xFFFFFFFFL;
            String type = new String(new byte[] {boxes.get(), boxes.get(), boxes.get(), boxes.get()}, StandardCharsets.ISO_8859_1);
            if (size == 1 && boxes.remaining() >= 8) {
                size = boxes.getLong();
            } else if (size == 0) {
                size = boxes.limit() - start;
            }
            if (size < 8 || start + size > boxes.limit()) {
                return null;
            }
            ByteBuffer content = boxes.duplicate();
            content.limit((int) (start + size));
            if (type.equals("moov") || type.equals("trak")) {
                int[] found = mp4Size(content.slice());
                if (found != null) {
                    return found;
                }
            } else if (type.equals("tkhd") && size >= 16) {
                int width = content.getInt((int) (start + size - 8)) >>> 16;
                int height = content.getInt((int) (start + size - 4)) >>> 16;
                if (width > 0 && height > 0) {
                    return new int[] {width, height};
                }
            }
            boxes.position((int) (start + size));
        }
        return null;
    }

    /** A plain JPEG picture of the video's size, standing for its first frame. */
    private static byte[] frame(int width, int height) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(new Color(0x2E4057));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
