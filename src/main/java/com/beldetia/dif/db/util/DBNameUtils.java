package com.beldetia.dif.db.util;

import com.beldetia.dif.db.api.schema.DBSchemaPersistence;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.util.CaseInsensitiveList;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.util.NbBundle;

/**
 * This utility class provides methods for validation and normalization of names - names of columns, tables, sequences,
 * entities, fields, etc. Validators are created for a VType, as different validation rules apply to different types
 * of items.
 *
 * For database items the name is validated using SQL identifier rules (format and reserved words); for other items
 * it is checked for invalid characters. In both cases names already used in the namespace and too long names are
 * rejected.
 */
public final class DBNameUtils {

    private DBNameUtils() {
    }

    private static final Logger LOG = Logger.getLogger(DBNameUtils.class.getName());
    /**
     * Keys of the reserved word groups in the reserved words properties file that are checked.
     */
    private static String[] checkedReservedWords = {
        "mysql_reserved_words",
        "mysql5_reserved_words",
        "derby_reserved_words",
        "oracle_reserved_words",
        "oracle_pl_reserved_words"
    };

    private static final Pattern INVALID_CHARS_PATTERN =
            Pattern.compile("[^\t\r\n -\uD7FF\uE000-\uFFFD\uD800\uDC00-\uDBFF\uDFFF]");

    /**
     * This is the minimum over every DBType, so a name within this limit fits the table-name limit
     * of each supported database.
     */
    public static final int MAX_DB_IDENTIFIER_LENGTH;
    static {
        // Smallest maximum table name length among all database types.
        int min = Integer.MAX_VALUE;
        // It becomes Integer.MAX_VALUE only if DBType had no constants.
        for (DBType type : DBType.values()) {
            min = Math.min(min, type.getMaxTableNameLength());
        }
        MAX_DB_IDENTIFIER_LENGTH = min;
    }

    /**
     * Default maximum length of descriptor names of all DFItems.
     */
    public static final int MAX_DFITEM_ITEM_NAME_LENGTH = 100;
    private static final String SQL_RESERVED_WORDS_FILEPATH =
            "com/beldetia/dif/db/resources/sql-res-words.properties";
    private static final Pattern DB_CORRECT_CHARACTERS_PATTERN;
    static {
        DB_CORRECT_CHARACTERS_PATTERN = Pattern.compile("^[A-Za-z]+[A-Za-z0-9_]*");
    }
    /**
     * This regex is for comparing names with db reserved words. All reserved words are quoted and joined with the
     * expression token <tt>|</tt>; the pattern is case-insensitive and must match the whole name.
     */
    private static final Pattern SQL_RESERVED_WORDS_PATTERN;

    static {
        // This initialiser must run after the other static fields it depends on. If the resource
        // cannot be read, the word list is empty and only an empty name counts as reserved.
        SQL_RESERVED_WORDS_PATTERN = createPatternFor(getSqlReservedWords(), false);
    }

    public interface Validator {

        /**
         * Validates the specified name and returns the string which describes the 1st violation, if any is found.
         *
         * @param name the name to validate
         * @return the validation error message, or <code>null</code> if
         * validation is successful
         */
        String validate(String name);

        /**
         * Normalizes the specified name, so that the normalized name is valid.
         * @param dbName the name to normalize
         * @return the normalized name
         */
        String normalizeName(String dbName);

        SchemaQualifiedName normalizeName(SchemaQualifiedName dbName);
    }

    /**
     * Represents the type of the items contained by the name spaces for which validators are created.
     */
    public static enum VType {

        COLUMN(true),
        TABLE(true),
        SEQUENCE(true),
        SCHEMA(false),
        ENTITY(false),
        FIELD(false),
        RELATIONSHIP(false),
        DATATREE(false),
        VIEW(false),
        LIST(false),
        QUERY(false),
        SCRIPT(false),
        EXPORT_TEMPLATE(false),
        PYTHON_SCRIPT(false),
        FK(true),
        INDEX(true);
        private boolean isDB;

        private VType(boolean isDB) {
            this.isDB = isDB;
        }

        boolean isDB() {
            return isDB;
        }

        String getMessageCannotBeEmpty() {
            return NbBundle.getMessage(DBNameUtils.class, "MSG_EmptyName_" + toString());
        }

        String getMessageIncorrectFormat(String name, String suggestion) {
            return NbBundle.getMessage(DBNameUtils.class, "MSG_NameInvalidFormat_" + toString(), name, suggestion);
        }

        int getDefaultMaxLength() {
            return isDB() ? MAX_DB_IDENTIFIER_LENGTH : MAX_DFITEM_ITEM_NAME_LENGTH;
        }

        String getMessageReservedWord(String name) {
            return NbBundle.getMessage(DBNameUtils.class, "MSG_ReservedWord_" + toString(), name);
        }

        String getMessageNameTooLong(String name, int maxLen) {
            return NbBundle.getMessage(DBNameUtils.class, "MSG_NameTooLong_" + toString(), name, name.length(), maxLen);
        }

        String getMessageNameIsUsed(String name, String suggestion) {
            return NbBundle.getMessage(DBNameUtils.class, "MSG_NameIsUsed_" + toString(), name, suggestion);
        }

        String getMessageNameNotExist(String name) {
            return NbBundle.getMessage(DBNameUtils.class, "MSG_NameNotExist_" + toString(), name);
        }

        String getMessageInvalidChar(String name) {
            return NbBundle.getMessage(DBNameUtils.class, "MSG_InvalidCharacter_" + toString(), name);
        }

        /**
         * Only FK accepts an empty name.
         */
        boolean supportsEmptyName() {
            return equals(FK);
        }
    }

    /**
     * Default implementation of the <code>Validator</code> interface.
     *
     * An instance of this class is created for a specific namespace, i.e., type and set of containers <b>within</b> this
     * namespace must be specified. The instance of this class will reject all names used in the namespace for which it
     * was created.
     */
    public static class DefaultValidator implements Validator {

        private VType type;
        private Pattern usedNames;
        private int maxLength;
        /**
         * Whether the instance of this validator will return null if the name exists, and sign an error otherwise.
         * Used for the convenience of the UI.
         */
        private boolean mustExist;
        private boolean caseSensitive = true;

        public static DefaultValidator forItem(DFItem item) {
            VType vtype = null;
            DFContainer<? extends DFItem> container = null;
            ImmutableSet<String> set = null;
            if (item instanceof DFDataTree) {
                vtype = VType.DATATREE;
                container = ((DFDataTree) item).getSchema().getDataTrees();
            } else if (item instanceof DFEntity) {
                vtype = VType.ENTITY;
                container = ((DFEntity) item).getSchema().getEntities();
            } else if (item instanceof DFField) {
                vtype = VType.FIELD;
                container = ((DFField) item).getEntity().getFields();
            } else if (item instanceof DFList) {
                vtype = VType.LIST;
                container = ((DFList) item).getEntity().getLists();
            } else if (item instanceof DFQuery) {
                vtype = VType.QUERY;
                container = ((DFQuery) item).getDataTree().getQueries();
            } else if (item instanceof DFRelationship) {
                vtype = VType.RELATIONSHIP;
                container = ((DFRelationship) item).getForward().getSrcField().getEntity().getSchema().getRelationships();
            } else if (item instanceof DFSchema) {
                vtype = VType.SCHEMA;
                DBSchemaPersistence dfsp = DIFUtilities.findCapability(item, DBSchemaPersistence.class);
                Collection<IjcSchemaDto> dtos = dfsp.getAllSchemas(DFEnvironmentRO.DEV_NULL);
                set = ImmutableSet.copyOf(Iterables.transform(dtos, new Function<IjcSchemaDto, String>() {

                    @Override
                    public String apply(IjcSchemaDto input) {
                        // Each stored schema DTO is unmarshalled only to read its name.
                        SchemaInfo info = InfoUtils.unmarshall(input.getData(), SchemaInfo.class);
                        return info.getName();
                    }
                }));
            } else if (item instanceof DFScript) {
                vtype = VType.SCRIPT;
                container = ((DFScript)item).getParent().getScripts();
            } else if (item instanceof DFView) {
                vtype = VType.VIEW;
                container = ((DFView)item).getDataTree().getViews();
            } else {
                vtype = null;
                container = null;
                set = null;
            }
            // A DFSchema has no container; it is checked against the names of all stored schemas
            // instead. Unsupported item types yield null.
            if (vtype != null && container != null) {
                return new DefaultValidator(vtype, container);
            } else if (vtype != null && set != null) {
                return new DefaultValidator(vtype, set.toArray(new String[set.size()]));
            } else {
                return null;
            }
        }

        public DefaultValidator(VType type) {
            this(type, new String[0], false, type.getDefaultMaxLength());
        }

        public DefaultValidator(VType type, int maxLength) {
            this(type, new String[0], false, maxLength);
        }

        /**
         *
         * @param type the type of the validated items
         * @param parentContainer the parent container of items in a namespace.
         *                        Names of its items are treated as used.
         */
        public DefaultValidator(VType type, DFContainer parentContainer) {
            // Names in a non-database container are compared case-sensitively; in a database
            // container they are not.
            this(type, createListExistingItemNames(parentContainer, null), !type.isDB(), type.getDefaultMaxLength());
        }

        public DefaultValidator(VType type, DFContainer parentContainer, String ownCurrentName) {
            // The item's own current name is excluded from the used names, so renaming an item to
            // its current name is accepted. Names are compared case-insensitively here.
            this(type, createListExistingItemNames(parentContainer, ownCurrentName), false, type.getDefaultMaxLength());
        }

        public DefaultValidator(VType type, String[] usedNames) {
            this(type, usedNames, false, type.getDefaultMaxLength());
        }

        public DefaultValidator(VType type, String[] usedNames, boolean usedNamesCaseSensitive) {
            this(type, usedNames, usedNamesCaseSensitive, type.getDefaultMaxLength());
        }

        public DefaultValidator(VType type, String[] usedNames, int maxLength) {
            this(type, usedNames, false, maxLength);
        }

        public DefaultValidator(VType type, String[] usedNames, boolean usedNamesCaseSensitive,
                                int maxLength) {
            this.type = type;
            this.usedNames = createPatternFor(usedNames, usedNamesCaseSensitive);
            this.caseSensitive = usedNamesCaseSensitive;
            this.maxLength = maxLength;
        }

        public final void setMustExist(boolean mustExist) {
            this.mustExist = mustExist;
        }

        public final boolean isMustExist() {
            return mustExist;
        }

        public final int getMaxLength() {
            return maxLength;
        }

        public final void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public final String validate(String name) {
            // A null or blank name passes only for FK; every other type reports that the name
            // cannot be empty.
            if (name == null || name.trim().length() == 0) {
                return type.supportsEmptyName() ? null : type.getMessageCannotBeEmpty();
            }

            // Used-name matching happens before the format and reserved-word checks, so a used
            // name reports "is used" even when it is also malformed.
            Matcher m = usedNames.matcher(name);
            boolean exists = m.matches();
            // In must-exist mode only membership matters, and format, character and length checks
            // are all skipped.
            if (mustExist) {
                return exists ? null : type.getMessageNameNotExist(name);
            }
            if (exists) {
                // The suggestion is built with validation disabled, which avoids calling
                // validate() again from inside validate().
                return type.getMessageNameIsUsed(name, normalizeName(name, false));
            }
            if (type.isDB() && !isCorrectFormatName(name)) {
                return type.getMessageIncorrectFormat(name, normalizeName(name, false));
            }
            if (type.isDB() && isSQLReservedWord(name)) {
                return type.getMessageReservedWord(name);
            }
            if (!type.isDB() && containsInvalidCharacters(name)) {
                return type.getMessageInvalidChar(name);
            }

            return name.length() > maxLength ? type.getMessageNameTooLong(name, maxLength) : null;
        }

        @Override
        public final String normalizeName(String dbName) {
            return normalizeName(dbName, true);
        }

        @Override
        public final SchemaQualifiedName normalizeName(SchemaQualifiedName dbName) {
            return new SchemaQualifiedName(dbName.getSchema(), normalizeName(dbName.getTable()));
        }

        protected final String normalizeName(String dbName, boolean doValidation) {
            // A valid name is returned unchanged; only invalid names are rewritten.
            if (doValidation && validate(dbName) == null) {
                return dbName;
            }

            String name = dbName == null ? null : dbName.trim();
            if (name == null || name.length() == 0) {
                // A null or blank input falls back to "X" as its base.
                name = "X";
            }
            if (type.isDB() && !isCorrectFormatName(name)) {
                // removes accents and makes sure the name starts with a letter
                name = removeAccents(name);
                // A name starting with a digit or underscore gets "X" prepended, because the
                // database format requires a leading letter.
                name = name.matches("^[A-Za-z].*") ? name : "X" + name;

                // replaces all other characters by character '_'
                name = name.replaceAll("[^A-Za-z0-9_]", "_");
            }
            if (!type.isDB() && containsInvalidCharacters(name)) {
                // This regex must match INVALID_CHARS_PATTERN, so that every character flagged
                // there is replaced here.
                name = name.replaceAll("[^\t\r\n -\uD7FF\uE000-\uFFFD\uD800\uDC00-\uDBFF\uDFFF]", "_");
            }
            // Truncation happens before the uniqueness loop, and any numbered suffix added
            // afterwards is also kept within maxLength.
            if (name.length() > maxLength) {
                name = name.substring(0, maxLength);
            }
            // Each pass either returns a name that is neither used nor reserved, or derives the
            // next numbered candidate from the current one, so the loop ends only once a free name
            // is reached.
            while (true) {
                Matcher m = usedNames.matcher(name);
                if (!m.matches() && !(type.isDB() && isSQLReservedWord(name))) {
                    break;
                }
                name = findNextSuitableName(name);
            }
            return name;
        }

        private String findNextSuitableName(String name) {
            char extensionChar = type.isDB() ? '_' : ' ';
            String newName = getNameWithNextNumber(name, extensionChar, maxLength);
            // When used names are matched case-insensitively the candidate is upper-cased, so
            // "Name" becomes "NAME_2", while a case-sensitive namespace keeps the original case.
            return caseSensitive ? newName : newName.toUpperCase();
        }
    }

    public static DefaultValidator createDefaultValidatorForLists(DFContainer<DFList> parentContainer, DFField field) {
        List<String> usedNames = new ArrayList<String>();
        for (DFList list : parentContainer.getItems()) {
            if (list.getField().equals(field)) {
                usedNames.add(list.getName());
            }
        }
        String[] usedNamesArr = usedNames.toArray(new String[usedNames.size()]);
        // Only lists on the same field share a namespace, and their names are compared
        // case-sensitively.
        return new DefaultValidator(VType.LIST, usedNamesArr, true);
    }

    private static String[] createListExistingItemNames(DFContainer<? extends DFItem> parentContainer,
                                                        String exceptThisName) {
        List<String> names = new ArrayList();
        for (DFItem item : parentContainer.getItems()) {
            names.add(item.getName());
        }
        if (exceptThisName != null) {
            // Only the first occurrence of the name is removed, and the comparison is exact.
            names.remove(exceptThisName);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Removes all accent (diacritical marks) from input text
     *
     * @param text input text
     * @return text without accents
     */
    public static String removeAccents(String text) {
        // NFKD splits accented letters into a base letter plus combining marks, and the marks are
        // then stripped, so "é" becomes "e".
        return Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Return <tt>true</tt> if the name does not contain any other character than allowed characters.
     *
     * Allowed characters first letter is <tt>A-Za-z</tt> and other characters are
     * <tt>A-Za-z0-9_</tt>
     *
     * @param dbName
     *          the name to check.
     * @return <tt>true</tt> if the name is correct
     *         <tt>false</tt> otherwise.
     */
    public static boolean isCorrectFormatName(String dbName) {
        Matcher m = DB_CORRECT_CHARACTERS_PATTERN.matcher(dbName);
        return m.matches();
    }

    /**
     * Returns <tt>true</tt> if the specified name is one of the SQL reserved
     * words loaded from the reserved words properties file.
     *
     * @param dbName
     *            the name to check.
     * @return <tt>true</tt> if the specified name is in the list of
     *         reserved words.
     */
    public static boolean isSQLReservedWord(String dbName) {
        Matcher m = SQL_RESERVED_WORDS_PATTERN.matcher(dbName);
        return m.matches();
    }

    private static boolean containsInvalidCharacters(String name) {
        return INVALID_CHARS_PATTERN.matcher(name).find();
    }

    /**
     * Returns the reserved words array which is parsed from the file: <tt>sql-res-words.properties</tt>
     *
     * @return array of the reserved words.
     */
    private static String[] getSqlReservedWords() {
        InputStream is = null;
        try {
            is = DBNameUtils.class.getClassLoader().getResourceAsStream(SQL_RESERVED_WORDS_FILEPATH);
            Properties sqlReservedWords = new Properties();
            sqlReservedWords.load(is);
            StringBuilder resWordList = new StringBuilder();
            for (String reservedWord : checkedReservedWords) {
                // A key missing from the file gives the text "null", which then becomes one of the
                // words in the list.
                String wordGroup = sqlReservedWords.getProperty(reservedWord) + ",";
                resWordList.append(wordGroup);
            }
            // The trailing comma after the last group is dropped by split, so it adds no empty
            // word.
            return resWordList.toString().split(",");
        } catch (IOException ioe) {
            LOG.log(Level.INFO, null, ioe);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
               LOG.log(Level.INFO, null, is);
            }
        }
        return new String[0];
    }

    /**
     * Returns an array with the column names for the specified
     * <code>DBTableInfo</code> column set.
     *
     * @param info
     *            table info of the columns.
     * @param exceptThese
     *            column names that must not be included in
     *            the resulting columnset.
     * @return the column names of the specified DBTableInfo.
     */
    public static String[] getColumnNamesFor(DBTableInfo info, String[] exceptThese) {
        List<DBColInfo> infos = info.getColumns();
        // The list is case-insensitive, so exclusions match column names regardless of case.
        List<String> list = new CaseInsensitiveList();

        if (exceptThese == null) {
          exceptThese = new String[0];
        }

        for (DBColInfo colInfo : infos) {
            list.add(colInfo.getColumnName());
        }
        for (String n : exceptThese) {
            list.remove(n);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the first unused name starting from the specified <tt>name</tt> by
     * appending numbers to the name. If name already contains numbers, returned string will contain
     * number that logically follows the number contained in the specified name.
     *
     * @param name name to which number must be added
     * @param numberSeparator character placed between the name and the number
     * @param maxLength maximum length of the returned name
     * @return string with unused number starting from specified name
     */
    public static String getNameWithNextNumber(String name, char numberSeparator, int maxLength) {
        int indexToCut = -1;
        int usedNumber = 1;

        // We check name back to front to find possible decimal extension.
        for (int i = name.length() - 1; i >= 0; i--) {
            String number = name.substring(i);
            try {
                usedNumber = Integer.parseInt(number);
                indexToCut = i;
            } catch (NumberFormatException exc) {
                // A separator directly before the digits is cut away together with them; any other
                // non-digit means the name has no suffix, so the whole name is kept and numbering
                // starts again at 2.
                if (name.charAt(i) == numberSeparator) {
                    indexToCut = i;
                } else {
                    indexToCut = -1;
                    usedNumber = 1;
                }
                break;
            }
        }

        // A name without a suffix gets 2, so the first duplicate of "COL" becomes "COL_2" rather
        // than "COL_1".
        usedNumber++;
        String extension = Character.valueOf(numberSeparator).toString() + usedNumber;
        if (indexToCut > 0) {
            // trim drops the spaces left in front of the suffix when the separator is a blank, as
            // it is for non-database names.
            name = name.substring(0, indexToCut).trim();
        }

        int len = name.length() + extension.length();
        // The base is shortened so that the suffix always fits within maxLength. Example:
        // maxLength 10 with "ABCDEFGHIJ" gives "ABCDEFGH_2".
        if (len > maxLength) {
            name = name.substring(0, maxLength - extension.length());
        }

        return name + extension;
    }

    /**
     * Creates a regular expression that matches those strings which are contained in the specified <tt>words</tt>
     * parameter.
     * @param words The words to include in the pattern
     * @param caseSensitive Whether the string has to equal one of the elements of <tt>words</tt> case-sensitively.
     * @return A regular expression that matches one of the strings contained in parameter <tt>words</tt>
     */
    public static Pattern createPatternFor(String[] words, boolean caseSensitive) {
        StringBuilder buf = new StringBuilder();
        // Each word is quoted, so characters such as "." or "$" in a used name match only
        // themselves. An empty array yields an empty pattern, which matches only the empty string.
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                buf.append('|');
            }
            buf.append(Pattern.quote(words[i]));
        }
        // Callers use matches(), so a hit requires the whole name to equal one alternative; a
        // prefix or substring alone never counts.
        return caseSensitive ? Pattern.compile(buf.toString()) : Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Validator that considers any String, including null and empty ones, as a valid, normalized name.
     */
    public static final Validator VALIDATOR_ACCEPTING_ALL = new Validator() {

        @Override
        public String validate(String dbName) {
            return null;
        }

        @Override
        public String normalizeName(String dbName) {
            return dbName;
        }

        @Override
        public SchemaQualifiedName normalizeName(SchemaQualifiedName dbName) {
            return dbName;
        }
    };
}
