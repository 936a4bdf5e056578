/*
 * Checks Util's parameter splitting, block padding, int-byte conversion, region copy, comparison,
 * file I/O and SM2 public-key REF conversion, then ExcelOperator's create, write and read for both
 * .xls and .xlsx. The TemporaryFolder is a per-method rule, so no files carry over between tests.
 */
package com.brineza.security.util;

import com.brineza.security.cryptography.PublicKey;
import com.brineza.security.cryptography.provider.soft.SoftDevice;
import com.brineza.security.exception.BrinezaCryptographyException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Util 的参数、填充、公钥 REF、文件与字节转换，ExcelOperator
 */
public class UtilJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parametersPaddingAndBytes() throws Exception {
		// Parameters are split on '&', and joining them rebuilds the same string.
		String[] parts = Util.seperatePrameter("dir&256&x");
		assertArrayEquals(new String[] { "dir", "256", "x" }, parts);
		assertEquals("dir&256&x", Util.joinPrameters(parts));

		// Padding always adds 1 to 16 bytes, each equal to the count. Length 0 becomes 16 with
		// last byte 16, 5 becomes 16 with last byte 11, and 16 becomes 32 with last byte 16.
		for (int len : new int[] { 0, 5, 16 }) {
			byte[] data = new byte[len];
			byte[] padded = Util.paddingArray(data, 16);
			assertEquals((len / 16 + 1) * 16, padded.length);
			assertEquals(padded.length - len, padded[padded.length - 1]);
			assertArrayEquals(data, Util.DepaddingArray(padded));
		}
		byte[] bad = Util.paddingArray(new byte[5], 16);
		// The 11 pad bytes sit at indexes 5 to 15 with value 11. Setting index 12 to 1 breaks the
		// run while the last byte still says 11, so depadding must throw.
		bad[12] = 1;
		try {
			Util.DepaddingArray(bad);
			fail("accepted broken padding");
		} catch (BrinezaCryptographyException expected) {
		}

		// false gives little-endian and true big-endian: 0x81020304 becomes 04 03 02 81, or 81 02
		// 03 04.
		assertArrayEquals(new byte[] { 0x04, 0x03, 0x02, (byte) 0x81 }, Util.int2ByteArray(0x81020304, false));
		assertArrayEquals(new byte[] { (byte) 0x81, 0x02, 0x03, 0x04 }, Util.int2ByteArray(0x81020304, true));
		byte[] at1 = { 9, 0x04, 0x03, 0x02, (byte) 0x81 };
		// Reads four bytes starting at offset 1, with the same flag meaning as int2ByteArray.
		assertEquals(0x81020304, Util.byteArray2Int(at1, 1, false));
		assertEquals(0x04030281, Util.byteArray2Int(at1, 1, true));

		// 区域右对齐复制：源区的末尾 length 字节放到目的区的末尾
		byte[] des = new byte[6];
		// Arguments are offset and length for each region, then the count. Source offset 1, length
		// 3 holds 2, 3, 4; its last two bytes, 3 and 4, land at destination indexes 3 and 4, the
		// end of region 1 to 4.
		Util.arrayCopy(new byte[] { 1, 2, 3, 4 }, 1, 3, des, 1, 4, 2);
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 4, 0 }, des);
		try {
			// Copying 4 bytes into a 3-byte region must throw.
			Util.arrayCopy(new byte[4], 0, 4, des, 0, 3, 4);
			fail("copied into a too small region");
		} catch (BrinezaCryptographyException expected) {
		}

		assertTrue(Util.areEqual(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
		assertFalse(Util.areEqual(new byte[] { 1, 2 }, new byte[] { 1, 3 }));
		// Two distinct String objects with equal text are expected to compare false.
		assertFalse(Util.areEqual("a", new String("a")));

		String file = tmp.getRoot().getPath() + File.separator + "data.bin";
		// 100000 is a multiple of 16, so a full block is added, giving 100016 bytes written and
		// read back.
		byte[] big = Util.paddingArray(new byte[100000], 16);
		Util.fileWrite(big, file);
		assertArrayEquals(big, Util.fileRead(file));
		try {
			Util.fileRead(file + ".missing");
			fail("read a missing file");
		} catch (BrinezaCryptographyException expected) {
		}
	}

	@Test
	public void sm2PublicKeyRef() throws Exception {
		// A 256-bit SM2 key, so the REF form below is 64 bytes and converts back to the same DER.
		PublicKey pk = new SoftDevice("国密(金融)", tmp.newFolder().getPath() + "&256").getPublicKey();
		byte[] ref = Util.sm2PublicKeyToRef(pk);
		assertEquals(64, ref.length);
		assertArrayEquals(pk.toDer(), Util.sm2Ref2PublicKey(ref).toDer());
	}

	@Test
	public void excelIsCreatedWrittenAndReadBack() throws Exception {
		for (String ext : new String[] { ".xls", ".xlsx" }) {
			// The new subfolder does not exist yet, so creating and saving the book there needs
			// that directory made.
			String created = tmp.getRoot().getPath() + "/new/book" + ext;
			ExcelOperator excel = ExcelOperator.CreateExcelOperator(created);
			excel.createSheet("first");
			excel.save();
			try {
				// An empty sheet has no row 0, so getCell throws.
				new ExcelOperator(created).getCell(0, 0, 0);
				fail("an empty sheet has a cell");
			} catch (BrinezaCryptographyException expected) {
			}

			// 有单元格的表：日期格式的单元格读回日期
			String path = tmp.getRoot().getPath() + "/cells" + ext;
			// The workbook is built with POI directly, because a styled date cell is needed before
			// ExcelOperator opens it.
			Workbook wb = ext.equals(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
			Row row = wb.createSheet().createRow(0);
			for (int c = 0; c < 5; c++) {
				row.createCell(c);
			}
			row.getCell(3).setCellStyle(wb.createCellStyle());
			// Format 14 is Excel's built-in short date format, so column 3 reads back as a Date.
			row.getCell(3).getCellStyle().setDataFormat((short) 14);
			FileOutputStream out = new FileOutputStream(path);
			wb.write(out);
			out.close();

			// Truncated to a whole number of days since the epoch, which the final assertion
			// compares.
			Date date = new Date(1500000000000L / 86400000 * 86400000);
			ExcelOperator op = ExcelOperator.CreateExcelOperator(path);
			// The cell exists but is blank, so its value is null.
			assertNull(op.getCellValue(0, 0, 4));
			op.setCellValue(0, 0, 0, "文字");
			op.setCellValue(0, 0, 1, 2.5);
			op.setCellValue(0, 0, 2, true);
			op.setCellValue(0, 0, 3, date);
			op.save();

			ExcelOperator back = new ExcelOperator(path);
			assertEquals("文字", back.getCellValue(0, 0, 0));
			assertEquals(2.5, back.getCellValue(0, 0, 1));
			assertEquals(true, back.getCellValue(0, 0, 2));
			// Only the day numbers are compared, since the stored time of day may differ from the
			// Date that was written.
			assertEquals(date.getTime() / 86400000, ((Date) back.getCellValue(0, 0, 3)).getTime() / 86400000);
		}
	}
}
