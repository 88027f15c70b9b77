/*
 * Stand-in for the xUtils library's RequestParams: body parameters of a request, encoded as an
 * application/x-www-form-urlencoded (UTF-8) form, or as multipart/form-data when a File is among
 * them.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestParams {

    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private final String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");

    public void addBodyParameter(String name, String value) {
        names.add(name);
        values.add(value == null ? "" : value);
    }

    public void addBodyParameter(String name, File file) {
        names.add(name);
        values.add(file == null ? "" : file);
    }

    private boolean hasFile() {
        for (Object value : values) {
            if (value instanceof File) {
                return true;
            }
        }
        return false;
    }

    public String getContentType() {
        return hasFile() ? "multipart/form-data; boundary=" + boundary
                : "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The parameters as name=value pairs joined by '&amp;', UTF-8 URL-encoded. */
    public String toQueryString() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            Object value = values.get(i);
            String text = value instanceof File ? ((File) value).getName() : (String) value;
            sb.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=').append(URLEncoder.encode(text, "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * xUtils' RequestParams has no toBody or toQueryString and supplies its body through getEntity
     * instead; this stub's HttpUtils builds the request from these two methods.
     */
    public byte[] toBody() throws IOException {
        if (!hasFile()) {
            return toQueryString().getBytes("UTF-8");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            Object value = values.get(i);
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
            if (value instanceof File) {
                File file = (File) value;
                String type = URLConnection.guessContentTypeFromName(file.getName());
                head.append("; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n\r\n");
                out.write(head.toString().getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                head.append("\r\n\r\n").append((String) value);
                out.write(head.toString().getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
