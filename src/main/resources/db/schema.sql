-- Local map database (H2 + H2GIS). Loaded once, before seed.sql, statements end with ';' at line end.
-- Every geometry is in the map projection (EPSG:3857, metres) with no SRID set, because positions
-- read from it go to the map as they are (new MapPos(x, y)) and the app measures 5 m buffers on them.
-- Reserved words used as column names (table, group, order) are written in back quotes, as the
-- app's queries write them.

-- Map layers and point categories. Points and polygons point here through TYPE / LAYER_ID; `table`
-- is the layer's tag in the right menu (raw/menu "tag"), ICON its default icon name (assets/icons).
CREATE TABLE LAYERS (
    ID INT PRIMARY KEY,
    TITLE VARCHAR,
    TYPE VARCHAR,
    `table` VARCHAR,
    ICON VARCHAR,
    ISGAMIFICATION INT DEFAULT 0
);

-- Places. TYPE is the layer id (20000 = the user's personal points). PLAYER_ID / EDITOR_ID are set
-- for points added or edited by users; PENDING marks such a point as still waiting for review;
-- FLAGGED marks a point with a transparency warning.
CREATE TABLE POINTS (
    ID INT PRIMARY KEY,
    TITLE VARCHAR,
    SUBTITLE VARCHAR,
    ICON VARCHAR,
    TYPE INT,
    ADDRESS VARCHAR,
    DESCRIPTION VARCHAR,
    `group` INT DEFAULT 0,
    PLAYER_ID INT,
    PLAYER_NAME VARCHAR,
    EDITOR_ID INT,
    EDITOR_NAME VARCHAR,
    PENDING BOOLEAN DEFAULT FALSE,
    FLAGGED BOOLEAN DEFAULT FALSE,
    DOCUMENT_ID INT,
    GEOMETRY GEOMETRY
);

-- Field names per layer for the extra values of a point.
CREATE TABLE METADATA_DIC (
    ID INT PRIMARY KEY,
    LAYER_ID INT,
    FIELDNAME VARCHAR,
    FIELDVIEWNAME VARCHAR,
    IS_SHOWED BOOLEAN DEFAULT TRUE
);

CREATE TABLE METADATA (
    ID INT PRIMARY KEY,
    POINT_ID INT,
    DIC_ID INT,
    VALUE VARCHAR
);

-- Areas of polygon layers: parks, the traffic zone, the odd/even zone.
CREATE TABLE POLYGONS (
    ID INT PRIMARY KEY,
    LAYER_ID INT,
    TITLE VARCHAR,
    GEOMETRY GEOMETRY
);

-- Streets. HIGHWAY is the road kind (street, boulevard, alley, square, highway, ...), ICON the
-- icon name shown for it; BRIDGE / TUNNEL are 1 for bridges and tunnels.
CREATE TABLE ROADS (
    ID INT PRIMARY KEY,
    NAME VARCHAR,
    HIGHWAY VARCHAR,
    ICON VARCHAR,
    BRIDGE INT DEFAULT 0,
    TUNNEL INT DEFAULT 0,
    GEOMETRY GEOMETRY
);

-- Bus lines: one row per direction; both directions share LINE_NUMBER.
CREATE TABLE BUS_LINES (
    ID BIGINT PRIMARY KEY,
    LINE_NUMBER VARCHAR,
    TITLE VARCHAR,
    DETAIL VARCHAR,
    IS_ACCESSIBILITY BOOLEAN DEFAULT FALSE,
    GEOMETRY GEOMETRY
);

CREATE TABLE BUS_STATIONS (
    ID INT PRIMARY KEY,
    TITLE VARCHAR,
    IS_ACCESSIBILITY BOOLEAN DEFAULT FALSE,
    GEOMETRY GEOMETRY
);

-- Stations of each bus line, in driving order.
CREATE TABLE STATION_LINE (
    STATION_ID INT,
    LINE_ID BIGINT,
    `order` INT
);

CREATE TABLE METRO_LINES (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR,
    ORIGIN VARCHAR,
    DESTINATION VARCHAR,
    COLOR VARCHAR,
    GEOMETRY GEOMETRY
);

-- GATES is a JSON array of the station's gates: [{"geometry": "POINT (x y)"}, ...]; TIMING and
-- PRICE are the timetable and fares as JSON arrays of rows, each an array of cells.
CREATE TABLE METRO_STATIONS (
    ID INT PRIMARY KEY,
    LINENUMBER INT,
    TITLE VARCHAR,
    GATES VARCHAR,
    TIMING VARCHAR,
    PRICE VARCHAR,
    GEOMETRY GEOMETRY
);

-- The user's own traces: KIND 'view' (detail opened), 'route' (picked as a route end) or
-- 'validate' (review answer in APPROVED); CREATED_AT in milliseconds.
CREATE TABLE HISTORY (
    POINT_ID INT,
    KIND VARCHAR,
    APPROVED BOOLEAN,
    CREATED_AT BIGINT
);
