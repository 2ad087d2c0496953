package com.eltevex.taximeter.printer;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a receipt for a 58 mm (32-column) Bluetooth thermal printer with plain ESC/POS commands.
 */
public class Print {

    private static final byte[] INIT = {0x1B, 0x40};
    private static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0};
    private static final byte[] ALIGN_CENTER = {0x1B, 0x61, 1};
    private static final byte[] BOLD_ON = {0x1B, 0x45, 1};
    private static final byte[] BOLD_OFF = {0x1B, 0x45, 0};
    private static final byte[] FEED_4_LINES = {0x1B, 0x64, 4};
    private static final String SEPARATOR = "--------------------------------\n";

    private final SimpleDateFormat sdf;

    public Print(SimpleDateFormat sdf) {
        this.sdf = sdf;
    }

    /**
     * Prints the company, web and email as a header, the date (now), the bill, the price line and
     * a paper feed. The stream stays open: it is the shared printer socket's.
     */
    public void PrintBill(String bill, String price, String company, String web, String email, OutputStream out, Context context) throws IOException {
        out.write(INIT);
        out.write(ALIGN_CENTER);
        out.write(BOLD_ON);
        write(out, company + "\n");
        out.write(BOLD_OFF);
        write(out, web + "\n" + email + "\n");
        write(out, SEPARATOR);
        write(out, sdf.format(new Date()) + "\n");
        write(out, SEPARATOR);
        out.write(ALIGN_LEFT);
        write(out, bill);
        out.write(BOLD_ON);
        write(out, price);
        out.write(BOLD_OFF);
        out.write(FEED_4_LINES);
        out.flush();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
