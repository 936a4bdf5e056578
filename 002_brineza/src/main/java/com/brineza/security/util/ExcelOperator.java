/*
 * Opens a spreadsheet file into an in-memory POI Workbook and reads or writes one cell at a time
 * by zero-based sheet, row and column. The constructor tries the binary .xls format first and
 * falls back to .xlsx when POI reports an Office XML package. Setters go through getCell, so they
 * only change existing cells, and nothing reaches disk until save rewrites the file.
 * CreateExcelOperator writes an empty workbook first when the path is missing.
 */
package com.brineza.security.util;

import com.brineza.security.exception.BrinezaCryptographyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 用于读写execl表格，可以读取和设置指定单元格，数据类型可以是字符串、double、日期和boolean
 */
public class ExcelOperator {
	/**
	 * Holds every edit until save; it is an HSSF or an XSSF workbook depending on which one the
	 * constructor could parse.
	 */
	private Workbook excel;

	private String filepath;

	public ExcelOperator(String path) throws FileNotFoundException, IOException {
		this.filepath = path;
		FileInputStream in = new FileInputStream(path);
		try {
			// The HSSF attempt reads through its own stream, so in is still unread if that attempt
			// throws OfficeXmlFileException and can be handed to XSSFWorkbook.
			POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(path));
			this.excel = new HSSFWorkbook(fs);
		} catch (OfficeXmlFileException e) {
			this.excel = new XSSFWorkbook(in);
		}
		in.close();
	}

	public Cell getCell(int sheet, int row, int column) throws BrinezaCryptographyException {
		Sheet sh = this.excel.getSheetAt(sheet);
		this.excel.getSheetAt(sheet);
		if (sh == null) {
			throw new BrinezaCryptographyException(String.format("获取第 %s 表为空", sheet));
		}

		// getRow and getCell return null for rows and cells that were never created, so these
		// checks turn untouched positions into exceptions instead of creating them.
		Row r = sh.getRow(row);
		if (r == null) {
			throw new BrinezaCryptographyException(String.format("获取第 %s 行为空", row));
		}

		Cell c = r.getCell(column);
		if (c == null) {
			throw new BrinezaCryptographyException(String.format("获取第 %s 列为空", column));
		}
		return c;
	}

	/**
	 * Blank cells yield null, booleans a Boolean, text a String, and numbers a Double or a Date;
	 * formula cells and any other type throw.
	 */
	public Object getCellValue(int sheet, int row, int column) throws BrinezaCryptographyException {
		Cell c = getCell(sheet, row, column);
		int type = c.getCellType();
		switch (type) {
		case Cell.CELL_TYPE_BLANK: {
			c.getDateCellValue();
			return null;
		}
		case Cell.CELL_TYPE_BOOLEAN: {
			return c.getBooleanCellValue();
		}
		case Cell.CELL_TYPE_FORMULA:
			throw new BrinezaCryptographyException("暂不支持Formula类型");
		case Cell.CELL_TYPE_NUMERIC: {
			// Excel stores dates as numbers, so only the cell's number format decides whether a
			// Date or a raw Double comes back.
			if (HSSFDateUtil.isCellDateFormatted(c)) {
				return c.getDateCellValue();
			}
			else {
				return c.getNumericCellValue();
			}
		}
		case Cell.CELL_TYPE_STRING: {
			return c.getStringCellValue();
		}
		default:
			throw new BrinezaCryptographyException("不支持的Execl类型");
		}
	}

	/**
	 * Like the other setters, this only overwrites an existing cell; getCell throws for a missing
	 * sheet, row or column.
	 */
	public void setCellValue(int sheet, int row, int column, boolean value) throws BrinezaCryptographyException {
		Cell c = getCell(sheet, row, column);
		c.setCellValue(value);
	}

	public void setCellValue(int sheet, int row, int column, double value) throws BrinezaCryptographyException {
		Cell c = getCell(sheet, row, column);
		c.setCellValue(value);
	}

	public void setCellValue(int sheet, int row, int column, Date value) throws BrinezaCryptographyException {
		Cell c = getCell(sheet, row, column);
		c.setCellValue(value);
	}

	public void setCellValue(int sheet, int row, int column, String value) throws BrinezaCryptographyException {
		Cell c = getCell(sheet, row, column);
		c.setCellValue(value);
	}

	public void setCellErrorValue(int sheet, int row, int column, byte value) throws BrinezaCryptographyException {
		Cell c = getCell(sheet, row, column);
		c.setCellErrorValue(value);
	}

	/**
	 * A null name lets POI choose the sheet's name.
	 */
	public void createSheet(String name) {
		if (name == null) {
			this.excel.createSheet();
		}
		else {
			this.excel.createSheet(name);
		}
	}

	public void save() throws IOException {
		if (this.excel != null) {
			OutputStream ops = null;
			ops = new FileOutputStream(this.filepath);
			this.excel.write(ops);
			ops.close();
		}
	}

	/**
	 * Only when the path is missing are parent folders and the file created; an existing file is
	 * opened as it is.
	 */
	public static ExcelOperator CreateExcelOperator(String filePath)
			throws BrinezaCryptographyException, FileNotFoundException, IOException {
		if (filePath == null) {
			throw new BrinezaCryptographyException("输入的文件路径为空");
		}

		File f = new File(filePath);
		if (!f.exists()) {
			File pf = f.getParentFile();
			if (pf != null && !pf.exists()) {
				if (!pf.mkdirs()) {
					throw new BrinezaCryptographyException("创建excel文件路径失败");
				}
			}

			if (!f.createNewFile()) {
				throw new BrinezaCryptographyException("创建excel文件失败");
			}

			Workbook wb = null;
			// The suffix test is case-sensitive, so a.xlsx gets XSSF while a.XLSX or a.xls gets
			// HSSF.
			if (filePath.endsWith(".xlsx")) {
				wb = new XSSFWorkbook();
			}
			else {
				wb = new HSSFWorkbook();
			}
			// createNewFile leaves a zero-byte file that the constructor could not parse, so an
			// empty workbook is written into it first.
			OutputStream ops = new FileOutputStream(filePath);
			wb.write(ops);
			ops.close();
		}
		return new ExcelOperator(filePath);
	}

}
