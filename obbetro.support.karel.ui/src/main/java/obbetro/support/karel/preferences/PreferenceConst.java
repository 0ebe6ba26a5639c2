/*
 * Keys of the KAREL editor's colors and styles in the KAREL UI plug-in's preference store. A
 * color is stored as "r,g,b" and a style as SWT.BOLD and SWT.ITALIC bits.
 */
package obbetro.support.karel.preferences;

public interface PreferenceConst {
	String KAREL_DEFAULT_COLOR = "__karel_default_color";
	String KAREL_RESERVED_COLOR = "__karel_reserved_color";
	String KAREL_RESERVED_STYLE = "__karel_reserved_style";
	String KAREL_STRING_COLOR = "__karel_string_color";
	String KAREL_ENV_COLOR = "__karel_env_color";
	String KAREL_CONST_ID_COLOR = "__karel_const_id_color";
	String KAREL_CONST_ID_STYLE = "__karel_const_id_style";
	String KAREL_CONST_IOFILE_COLOR = "__karel_const_iofile_color";
	String KAREL_CONST_IOFILE_STYLE = "__karel_const_iofile_style";
	String KAREL_BUILT_IN_COLOR = "__karel_built_in_color";
	String KAREL_BUILT_IN_STYLE = "__karel_built_in_style";
	String KAREL_COMMENT_COLOR = "__karel_comment_color";
	String KAREL_COMMENT_STYLE = "__karel_comment_style";
}
