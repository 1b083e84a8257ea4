/*
 * Loads a '|'-separated text resource once per instance and splits it into a code part and a name
 * part; getCode returns whatever computeCode returns.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 读取 /yicha.txt 中以“|”分隔的信息
 */

public final class ChannelInfo {
	public static byte defaultCode = 0;
	private String name = null;
	private String code = null;
	/**
	 * Field initializers run before the constructor body, so text is already read when the
	 * constructor splits it.
	 */
	private String text = readResource("/yicha.txt");

	static {
		String[] reasons = { "原因可能如下:", "并非中国移动用户", "电话卡已经过期",
				"余额不足", "信号不足", "其它" };
	}

	public final byte getCode()
	{
		return computeCode();
	}
	private byte computeCode() {
		return 0;
		
	}
	
	public ChannelInfo() {
		// Expects a '|' in text: 'A|B' gives code 'A' and name 'B'.
		int i = text.indexOf("|");
		name = text.substring(i + 1);
		code = text.substring(0, i);
	}

	/**
	 * 读取资源文本（去掉回车换行）
	 * 
	 * @param filename 资源路径
	 * @return 文本内容，读取失败时为空串
	 */
	private String readResource(String filename) {
		String str = "";
		InputStream inputStream = this.getClass().getResourceAsStream(filename);
		if (inputStream == null) {
			return str;
		}
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		try {
			int n = -1;
			while ((n = inputStream.read()) != -1) {
				// Drops CR (13) and LF (10) bytes before decoding; in UTF-8 these byte values
				// occur only as those characters, so multibyte text is kept intact.
				if(n == 13  || n == 10) continue;
				byteOS.write(n);
			}
			
			byte[] byteData = byteOS.toByteArray();			
			str = new String(byteData, "UTF-8");
			inputStream.close();
			byteOS.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

}
