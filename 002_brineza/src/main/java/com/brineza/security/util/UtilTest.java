/*
 * Manual checks for ExcelOperator run from main, which calls only createExcelTest against a fixed
 * path.
 */
package com.brineza.security.util;

import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UtilTest {

	public static void main(String[] args) throws Exception {
		createExcelTest();
	}

	private static void excelTest() throws FileNotFoundException, IOException, BrinezaCryptographyException {
		// Reads sheet 0, row 0, column 1, writes false into that same cell and saves, so running
		// it changes the file.
		ExcelOperator read = new ExcelOperator("d://test//123.xlsx");
		String value = read.getCellValue(0, 0, 1).toString();
		read.setCellValue(0, 0, 1, false);
		read.save();
		if (value != null) {
			throw new BrinezaCryptographyException();
		}
	}

	private static void createExcelTest() throws FileNotFoundException, BrinezaCryptographyException, IOException {
		ExcelOperator excel = ExcelOperator.CreateExcelOperator("d://test1//111.xlsx");
		if (excel == null) {
			throw new BrinezaCryptographyException();
		}
	}

}
