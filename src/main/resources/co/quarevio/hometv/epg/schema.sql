-- EPG database read by the app (EPGDataCollector, LoadGenres, LoadCredits).
-- Times are text 'yyyy-MM-dd HH:mm:ss' in UTC, so text order is time order.

CREATE TABLE epg_program_category_set (
    id INTEGER PRIMARY KEY,
    name TEXT,
    icon TEXT,
    use_as_filter INTEGER
);

CREATE TABLE genre (
    id INTEGER PRIMARY KEY,
    name TEXT
);

CREATE TABLE epg_program (
    id INTEGER PRIMARY KEY,
    program_id TEXT NOT NULL,
    epg_channel_id INTEGER NOT NULL,
    start TEXT NOT NULL,
    stop TEXT NOT NULL,
    title TEXT,
    rating TEXT,
    epg_program_category_id INTEGER REFERENCES epg_program_category_set(id),
    description TEXT
);

-- genres of a programme
CREATE TABLE epg_program_genre (
    id INTEGER PRIMARY KEY,
    epg_program_id INTEGER NOT NULL REFERENCES epg_program(id),
    genre_id INTEGER NOT NULL REFERENCES genre(id)
);

-- credits of a programme; role is 'actor', 'director' or 'writer'
CREATE TABLE epg_program_credit (
    id INTEGER PRIMARY KEY,
    epg_program_id INTEGER NOT NULL REFERENCES epg_program(id),
    role TEXT NOT NULL,
    name TEXT NOT NULL
);
