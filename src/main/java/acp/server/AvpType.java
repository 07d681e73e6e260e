/*
 * Lists each Avp type code and maps a wire byte back to its constant through a 256-slot table
 * indexed by code.
 */
package acp.server;

public enum AvpType {

	// Security AVPs

	NAME_SUP_G(0x00), NAME_PRO_G(0x01), NAME_AUT_G(0x02), NAME_ACC_G(0x03), NAME_SUP_L(
			0x04), NAME_PRO_L(0x05), NAME_AUT_L(0x06), NAME_ACC_L(0x07), ADDR_SUP_G(
			0x10), ADDR_PRO_G(0x11), ADDR_AUT_G(0x12), ADDR_ACC_G(0x13), ADDR_SUP_L(
			0x14), ADDR_PRO_L(0x15), ADDR_AUT_L(0x16), ADDR_ACC_L(0x17), EAP(
			0x20), LAM(0x21), GVP(0x22), LVP(0x23), ASSET_G(0x24), ASSET_L(
			0x25), RESULT(0x26), PROVE(0x86), VERIF(0x87), FORM_START(0xd4),

	MESS_RADIUS(0x80), MESS_DIAMETR(0x81), MESS_KERBER(0x82), AVP_RADIUS(0x41), AVP_DIAMETR(
			0x83),

	INIT(0x30), PMS(0x31), CERT(0xa0), AES(0xa1), ENC(0xe0), HMAC(0x32), MAC(
			0xe1), RSA(0xa2), PSS(0xa3), SIG(0xe2), CRYPT(0xe3),

	TXT(0x40),

	// Trust AVPs

	EAP_TX(0xc0), LAM_TX(0xc1), ASSET_G_TX(0xc2), ASSET_L_TX(0xc3),

	// Monitor specific AVPs

	ASSET_CONTENT(0xb0), PUB_KEY_SUP(0xb1), MESS_CHAL(0xb2), MESS_RES(0xb3),

	// Transport specific AVPs

	TEST(0xff);

	private int data;

	private AvpType(int data) {
		this.data = data;
	}

	public int getData() {
		return data;
	}

	/**
	 * Declared after the constants, so values() is complete when the table is built during class
	 * initialisation.
	 */
	private static AvpType[] valuesWithData = initializeValuesWithData();

	public static AvpType withData(int data) {
		// Codes without a constant return null; codes outside 0 to 255 throw
		// ArrayIndexOutOfBoundsException.
		return valuesWithData[data];
	}

	private static AvpType[] initializeValuesWithData() {

		AvpType[] table = new AvpType[256];
		for (AvpType type : values()) {
			// If two constants shared a code, the one listed later would own the slot.
			table[type.data] = type;
		}
		return table;
	}
}
