/*
 * Opens an .xls workbook with jxl and writes one log line per row, sheet by sheet, holding the
 * sheet name, the row index and each cell's contents. For example, a sheet named Data whose row 0
 * holds 1 and x logs "Data 0: 1 x".
 */
package com.landicorp.test;

import com.landicorp.com.common.LogUtil;

import java.io.File;
import java.io.IOException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Reads an Excel (.xls) workbook with jxl and logs every cell, sheet by sheet.
 */
public class ExcelReader {

	private static final String TAG = "landi_tag_ExcelReader";

	public ExcelReader() {
	}

	public void read(String path) throws BiffException, IOException {
		Workbook workbook = Workbook.getWorkbook(new File(path));
		try {
			for (Sheet sheet : workbook.getSheets()) {
				for (int row = 0; row < sheet.getRows(); row++) {
					StringBuilder line = new StringBuilder(sheet.getName()).append(' ').append(row).append(':');
					for (Cell cell : sheet.getRow(row)) {
						line.append(' ').append(cell.getContents());
					}
					LogUtil.log(TAG, line.toString());
				}
			}
		} finally {
			// Closing in finally gives the workbook back even when a row fails partway through
			// logging.
			workbook.close();
		}
	}
}
