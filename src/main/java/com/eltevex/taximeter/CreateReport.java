/*
 * Builds an A4 PDF trip report with iText and returns its file path. createPdfForDriving writes a
 * heading and then a borderless two-column table. The left cell stacks caption and value pairs
 * from the passed strings, and the right cell holds the passed bitmap. It then draws a footer
 * table with a clickable store link at a fixed position near the page bottom. LinkInCell is the
 * cell event that turns the footer cell's laid-out area into a link annotation. IO and document
 * failures return the string "Error" instead of throwing.
 */
package com.eltevex.taximeter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfBorderArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateReport {


    /**
     * Returns the written file's path, or "Error" when writing fails or after
     * ActivityNotFoundException is caught. item1 appears three times: in the heading, as the first
     * value and after the footer text. len, tm, prc and discnt are captions printed as given,
     * while resource captions get a colon appended.
     */
    static  String createPdfForDriving(Context context, String item1, String item2, String item3, String item4, Bitmap bitmap, File path, String car, String plan, String distance, String time, String price, String discount, String len, String tm, String prc, String discnt) {

        // A timestamp to the second keeps names distinct only for reports made at least a second
        // apart; two reports in the same second share a name, and FileOutputStream overwrites the
        // first.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Calendar.getInstance().getTime());

        String out = path + File.separator + context.getResources().getString(R.string.printer_msg20) + timeStamp + ".pdf";

        try {

            // Creates the folder and any missing parents before the stream opens. The boolean
            // result is not checked, so a folder that cannot be made surfaces as a
            // FileNotFoundException, an IOException, from FileOutputStream.
            path.mkdirs();
            Document document = new Document();
            // PdfWriter.getInstance registers the writer with the document, which must happen
            // before open().
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(out));
            document.open();
            document.setPageSize(PageSize.A4);

            document.addCreationDate();
            document.addAuthor(context.getString(R.string.app_author));
            document.addCreator(context.getString(R.string.app_name));

            // Opaque colour (alpha 255) for captions and the link. The separator below uses alpha
            // 68 of 255, so it draws as a faint line.
            BaseColor mapColor = new BaseColor(0, 153, 204, 255); //0099cc
            String lang = Locale.getDefault().getLanguage();
            BaseFont baseFont;
            // Russian locales get the Open Sans file with the Cyrillic CP1251 encoding. Every
            // other language, English included, gets the same Brandon setting. Embedding puts the
            // font inside the PDF, so readers need no copy of it.
            if (lang.equals("ru")) {
                baseFont = BaseFont.createFont("assets/fonts/opensans_regular.ttf", "CP1251", BaseFont.EMBEDDED);
            } else if (lang.equals("en")) {
                baseFont = BaseFont.createFont("assets/fonts/brandon_medium.otf", "UTF-8", BaseFont.EMBEDDED);
            } else {
                baseFont = BaseFont.createFont("assets/fonts/brandon_medium.otf", "UTF-8", BaseFont.EMBEDDED);
            }

            // One full-width separator reused after every value, underlining each pair.
            LineSeparator line1 = new LineSeparator();
            line1.setLineColor(new BaseColor(0, 0, 0, 68));
            line1.setPercentage(100f);
            line1.setAlignment(Element.ALIGN_LEFT);

            Font font;
            Chunk chunk;

            System.gc();

            // 24 pt heading made of a resource caption, a colon and item1, followed by two blank
            // paragraphs as spacing before the table.
            font = new Font(baseFont, 24.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(context.getResources().getString(R.string.printer_msg22) + ": " + item1, font);
            Paragraph p1 = new Paragraph(chunk);
            p1.setAlignment(Paragraph.ALIGN_LEFT);
            document.add(p1);
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            PdfPTable twoColumnsLeft = new PdfPTable(2);
            // A single cell holds the whole left column. Each block below adds a 10 pt coloured
            // caption, a 13 pt black value, then an empty paragraph, the separator and another
            // empty paragraph.
            PdfPCell cell = new PdfPCell();

            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(context.getResources().getString(R.string.printer_msg24) + ":", font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(item1, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(context.getResources().getString(R.string.printer_msg23) + ":", font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(item2, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(context.getResources().getString(R.string.stringMsg034), font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(car, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            String title;
            // Upper-cases only the first character, so "abc" becomes "Abc". An empty resource
            // string would make substring(0,1) throw StringIndexOutOfBoundsException, which none
            // of the catches here handle.
            title = context.getResources().getString(R.string.stringMsg121).substring(0,1).toUpperCase() +
                    context.getResources().getString(R.string.stringMsg121).substring(1);
            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(title + ":", font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(plan, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(context.getResources().getString(R.string.printer_msg16) + ":", font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(item3, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            // From here on, captions come from the caller and get no added colon.
            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(len, font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(distance, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(tm, font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(time, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(prc, font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(price, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(discnt, font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(discount, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            title = context.getResources().getString(R.string.stringMsg047) + ":";
            font = new Font(baseFont, 10.0f, Font.NORMAL, mapColor);
            chunk = new Chunk(title, font);
            cell.addElement(new Paragraph(chunk));
            font = new Font(baseFont, 13.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(item4, font);
            cell.addElement(new Paragraph(chunk));
            cell.addElement(new Paragraph(""));
            cell.addElement(new Chunk(line1));
            cell.addElement(new Paragraph(""));

            // addCell returns the cell stored in the table, so setBorder(0) on it removes that
            // cell's border. This call fills the first column.
            twoColumnsLeft.addCell(cell).setBorder(0);


            // PNG is lossless, so the quality value 100 has no effect. The whole encoded image is
            // held in memory as bytes for Image.getInstance.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            Image myImg = Image.getInstance(stream.toByteArray());
            myImg.setAlignment(Image.TEXTWRAP);

            // The true argument scales the image to fit the cell width, so the image column, not
            // the bitmap's pixel size, sets the drawn size. Both columns share the width equally
            // by default.
            PdfPCell imgcell = new PdfPCell(myImg, true);
            imgcell.setHorizontalAlignment(Element.ALIGN_CENTER);
            imgcell.setPaddingLeft(20.0f);
            imgcell.setPaddingRight(20.0f);
            imgcell.setPaddingTop(5.0f);

            // iText emits a row only once every column is filled, so this second cell completes
            // the table's one row.
            twoColumnsLeft.addCell(imgcell).setBorder(0);

            twoColumnsLeft.setWidthPercentage(100f);

            document.add(twoColumnsLeft);

            // Footer table with the store link, pinned to the bottom of the page
            PdfPTable tab1 = new PdfPTable(1);

            // Footer text: a resource caption, a space and item1.
            Paragraph name = new Paragraph();
            font = new Font(baseFont, 12.0f, Font.NORMAL, BaseColor.BLACK);
            chunk = new Chunk(context.getResources().getString(R.string.stringMsg087) + " " + item1, font);
            name.add(chunk);
            name.setAlignment(Paragraph.ALIGN_LEFT);
            tab1.addCell(new PdfPCell(name)).setBorder(0);

            font = new Font(baseFont, 12.0f, Font.NORMAL, mapColor);
            font.setStyle(Font.UNDERLINE);
            String linkUrl = "https://play.google.com/store/apps/details?id=com.eltevex.taximeter";
            Chunk ck = new Chunk(linkUrl, font);

            PdfPCell clientIDCell = new PdfPCell(new Phrase(ck));
            // The event fires when the cell is laid out and attaches the link over the cell's
            // area. The underlined coloured chunk on its own is only styled text.
            clientIDCell.setCellEvent(new LinkInCell(linkUrl));

            tab1.addCell(clientIDCell).setBorder(0);
            tab1.setWidthPercentage(100f);
            tab1.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
            // Absolute positioning with writeSelectedRows needs a fixed total width, here the span
            // between the left and right margins. getTotalHeight below is only known once this
            // width is set.
            tab1.setTotalWidth(document.right(0) - document.left(0));

            // Rows 0 to -1 means all rows. writeSelectedRows takes the table's top y, so adding
            // the total height to the chosen y puts the table's bottom edge there. For example, a
            // 40 pt table over a y of 100 pt is drawn from 140 down to 100. bottom(bottomMargin)
            // adds the bottom margin again above the margin that bottom() already includes.
            tab1.writeSelectedRows(0, -1, document.left(0), tab1.getTotalHeight() + document.bottom(document.bottomMargin()), writer.getDirectContent());

            // Closing writes the page and finishes the file. The writer also closes the
            // FileOutputStream passed to it.
            document.close();

            return out;

        } catch (IOException | DocumentException e) {
            // Failures from font loading, file creation, image decoding or document building end
            // here. The message is logged, and "Error" signals failure to the caller.
            Log.e("CreatePdf", "Error " + e.getLocalizedMessage());
            return "Error";

        } catch (ActivityNotFoundException ex){

            // Shows a short toast with a resource message, then falls through to the final return,
            // so the caller again gets "Error".
            Toast.makeText(context, context.getResources().getString(R.string.printer_msg25),
                    Toast.LENGTH_SHORT).show();
        }
        return "Error";
    }

    /**
     * Cell event that makes the whole laid-out area of a cell a clickable link to url.
     */
    static class LinkInCell implements PdfPCellEvent {

        String url;

        LinkInCell(String url) {
            this.url = url;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvas) {
            // Every canvas in the array belongs to the same writer; the first is used only to
            // reach it.
            PdfWriter writer = canvas[0].getPdfWriter();
            PdfAction action = new PdfAction(url);
            // position is the cell's rectangle on the page, so the link covers the full cell.
            // HIGHLIGHT_INVERT asks viewers to invert that area when it is clicked.
            PdfAnnotation linkAnnotation = PdfAnnotation.createLink(writer, position, PdfAnnotation.HIGHLIGHT_INVERT, action);
            // A border of zero width keeps viewers from drawing a box around the link.
            PdfBorderArray borderArray = new PdfBorderArray(0, 0, 0);
            linkAnnotation.setBorder(borderArray);
            writer.addAnnotation(linkAnnotation);
        }

    }
}
