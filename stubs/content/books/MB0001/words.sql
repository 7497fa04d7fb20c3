-- the sample book's word list (built into words.sqlite when the book is downloaded)
CREATE TABLE words (word TEXT PRIMARY KEY, level INTEGER NOT NULL);
INSERT INTO words VALUES ('apple', 1);
INSERT INTO words VALUES ('book', 1);
INSERT INTO words VALUES ('river', 2);
INSERT INTO words VALUES ('journey', 3);
