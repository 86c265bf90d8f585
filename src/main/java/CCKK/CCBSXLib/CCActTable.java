package CCKK.CCBSXLib;

 /**
  * CCActTable
  *
  * CCPS　が返す ActionCode を変換する。
  * 数値でない、または未定義のコードには -01 を返す。
  *
  **/
public class CCActTable extends CCTable {
	public final String UNDEFIND = "-01";

	public CCActTable( String filename ) {
		super( filename );
	}

	/**
	 * actionCodeを変換する
	 * @param actcode	actionCode
	 * @return			変換後のactionCode
	 *					-01 : エラー
	 **/
	public String find( String actcode ) {
		try {
			Integer.parseInt(actcode);
			String val = (String)get(actcode);
			if (val==null)
				throw new Exception();
			else
				return val;
		}
		catch (Exception ex) {
			return UNDEFIND;
		}
	}
}
