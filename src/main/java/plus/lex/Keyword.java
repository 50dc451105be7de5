package plus.lex;

import java.util.HashMap;
import java.util.Map;

/**
 * Reserved words, and the kinds of statement the evaluator tells apart.
 */
public enum Keyword {
	SymBEGIN("BEGIN"), SymEND("END"), SymFUNCTION("function"), SymIMPORT("import"),
	SymIF("if"), SymELSE("else"), SymWHILE("while"), SymDO("do"), SymFOR("for"), SymIN("in"),
	SymBREAK("break"), SymCONTINUE("continue"), SymNEXT("next"), SymNEXTFILE("nextfile"),
	SymEXIT("exit"), SymRETURN("return"), SymDELETE("delete"), SymGETLINE("getline"),
	SymPRINT("print"), SymPRINTF("printf"), SymVAL("val"), SymVAR("var"),
	SymTRY("try"), SymCATCH("catch"), SymFINALLY("finally"), SymTHROW("throw"),
	SymIS("is"), SymAS("as"),
	/** do-while with a block */
	SyyBDO(null),
	/** plain assignment */
	SyyASSIGN(null),
	/** c ? a : b */
	SyyQIF(null);

	private static final Map<String, Keyword> WORDS = new HashMap<>();
	static {
		for (Keyword x: values()) {
			// The Syy kinds have no word, so of never returns them. They only tag statement nodes.
			if (null != x.word) WORDS.put(x.word, x);
		}
		// A second spelling: of("func") also gives SymFUNCTION.
		WORDS.put("func", SymFUNCTION);
	}

	private final String word;

	Keyword(final String word) {
		this.word = word;
	}

	/**
	 * @return the keyword spelt so, or null.
	 */
	public static Keyword of(final String word) {
		return WORDS.get(word);
	}
}
