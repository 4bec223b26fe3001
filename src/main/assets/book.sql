-- The sample book: its schema and content. The reader runs it once, statement by statement
-- (each ends with ';' at the end of a line), to make the book database on first start.
-- Sizes and positions are design pixels; times of triggers are milliseconds, of words and
-- assets seconds. Rows with lang NULL serve every language.
CREATE TABLE book (width REAL NOT NULL, height REAL NOT NULL);
CREATE TABLE language (code TEXT PRIMARY KEY, name TEXT NOT NULL, position INTEGER NOT NULL);
CREATE TABLE page (id INTEGER PRIMARY KEY, page_number INTEGER NOT NULL, name TEXT, width REAL NOT NULL, height REAL NOT NULL);
CREATE TABLE page_event (page_number INTEGER NOT NULL, element_id INTEGER NOT NULL);
CREATE TABLE element (id INTEGER PRIMARY KEY, page_id INTEGER, parent_id INTEGER NOT NULL DEFAULT 0,
  type INTEGER NOT NULL, name TEXT, additional_info TEXT,
  x REAL NOT NULL DEFAULT 0, y REAL NOT NULL DEFAULT 0, width REAL NOT NULL DEFAULT 0, height REAL NOT NULL DEFAULT 0,
  hide_index INTEGER NOT NULL DEFAULT -1, parallax INTEGER NOT NULL DEFAULT 0, parallax_intensity REAL NOT NULL DEFAULT 0,
  auto_play INTEGER NOT NULL DEFAULT 0, looping INTEGER NOT NULL DEFAULT 0,
  text_color TEXT, highlight_color TEXT, font_size REAL NOT NULL DEFAULT 0);
CREATE TABLE element_text (element_id INTEGER NOT NULL, lang TEXT NOT NULL, description TEXT, text TEXT);
CREATE TABLE asset (id INTEGER PRIMARY KEY, element_id INTEGER NOT NULL, lang TEXT, type TEXT NOT NULL,
  path TEXT NOT NULL, additional_info TEXT, duration REAL NOT NULL DEFAULT 0);
CREATE TABLE element_action (element_id INTEGER NOT NULL, command TEXT NOT NULL);
CREATE TABLE link (id INTEGER PRIMARY KEY, element_id INTEGER NOT NULL);
CREATE TABLE word_region (element_id INTEGER NOT NULL, lang TEXT NOT NULL, x REAL, y REAL, width REAL, height REAL,
  start INTEGER NOT NULL, length INTEGER NOT NULL, word TEXT, link_id INTEGER NOT NULL DEFAULT 0,
  sub_text_index INTEGER NOT NULL DEFAULT 0);
CREATE TABLE word_timing (element_id INTEGER NOT NULL, lang TEXT NOT NULL, start INTEGER NOT NULL, length INTEGER NOT NULL,
  time REAL NOT NULL, duration REAL NOT NULL, color TEXT);
CREATE TABLE animation_trigger (page_id INTEGER NOT NULL, element_id INTEGER, name TEXT NOT NULL,
  time INTEGER NOT NULL DEFAULT 0, auto_start INTEGER NOT NULL DEFAULT 0, has_button INTEGER NOT NULL DEFAULT 0);
CREATE TABLE scroll_anchor (page_id INTEGER NOT NULL, name TEXT NOT NULL, x REAL NOT NULL, y REAL NOT NULL);
