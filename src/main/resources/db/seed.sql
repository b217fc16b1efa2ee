-- Sample content around Ahwaz (about 48.67 E, 31.32 N). Geometries in EPSG:3857 metres, see schema.sql.

INSERT INTO LAYERS (ID, TITLE, TYPE, `table`, ICON, ISGAMIFICATION) VALUES
    (1, 'بیمارستان‌ها', 'point', 'points', 'hospital', 1),
    (2, 'جایگاه‌های سوخت', 'point', 'points', 'fuel', 1),
    (3, 'فرودگاه', 'point', 'points', 'airport', 0),
    (4, 'ایستگاه راه‌آهن', 'point', 'points', 'train', 0),
    (101, 'پارک‌ها', 'polygon', 'polygons', 'park', 0),
    (201, 'محدوده طرح ترافیک', 'polygon', 'traffic_zone', 'tarh', 0),
    (202, 'محدوده زوج و فرد', 'polygon', 'odd_even', 'tarh', 0),
    (301, 'پارکینگ عمومی', 'online', 'parking', 'parking', 0),
    (20000, 'مکان‌های شخصی من', 'point', 'points', 'personal', 0);

INSERT INTO POINTS (ID, TITLE, SUBTITLE, ICON, TYPE, ADDRESS, DESCRIPTION, `group`, PLAYER_ID, PLAYER_NAME, EDITOR_ID, EDITOR_NAME, PENDING, FLAGGED, DOCUMENT_ID, GEOMETRY) VALUES
    (1, 'بیمارستان گلستان', 'بیمارستان آموزشی', 'hospital', 1, 'بلوار گلستان', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, 1001, 'POINT (5416316.6 3673139.5)'),
    (2, 'بیمارستان امام خمینی', 'بیمارستان عمومی', 'hospital', 1, 'خیابان آزادگان', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, 1002, 'POINT (5419901.1 3675068.0)'),
    (3, 'بیمارستان رازی', 'بیمارستان تخصصی', 'hospital', 1, 'خیابان شریعتی', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, 1003, 'POINT (5418164.5 3676084.5)'),
    (4, 'بیمارستان اروند', 'بیمارستان خصوصی', 'hospital', 1, 'کیانپارس، خیابان هفتم', NULL, 0, NULL, NULL, 12, 'مریم', FALSE, FALSE, 1004, 'POINT (5421537.5 3673856.1)'),
    (5, 'جایگاه سوخت کیانپارس', NULL, 'fuel', 2, 'بلوار پاسداران', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, NULL, 'POINT (5421815.8 3674898.6)'),
    (6, 'جایگاه سوخت نادری', NULL, 'fuel', 2, 'خیابان نادری', NULL, 0, 7, 'علی', NULL, NULL, TRUE, FALSE, NULL, 'POINT (5418587.5 3674638.0)'),
    (7, 'جایگاه سوخت زیتون', NULL, 'fuel', 2, 'زیتون کارمندی', NULL, 0, NULL, NULL, NULL, NULL, FALSE, TRUE, NULL, 'POINT (5420146.0 3671901.7)'),
    (8, 'فرودگاه بین‌المللی اهواز', NULL, 'airport', 3, 'بلوار فرودگاه', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, NULL, 'POINT (5428161.0 3676644.9)'),
    (9, 'ایستگاه راه‌آهن اهواز', NULL, 'train', 4, 'میدان راه‌آهن', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, NULL, 'POINT (5416639.4 3675276.5)'),
    (10, 'پارکینگ طبقاتی نادری', NULL, 'parking', 301, 'خیابان نادری', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, NULL, 'POINT (5418698.9 3674572.8)'),
    (11, 'پارکینگ امانیه', NULL, 'parking', 301, 'امانیه', NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, NULL, 'POINT (5419032.8 3673725.8)'),
    (12, 'خانه', NULL, 'personal', 20000, NULL, NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, NULL, 'POINT (5419589.4 3674116.7)'),
    (13, 'محل کار', NULL, 'personal', 20000, NULL, NULL, 0, NULL, NULL, NULL, NULL, FALSE, FALSE, NULL, 'POINT (5418253.6 3674898.6)'),
    (14, 'درمانگاه شبانه‌روزی امید', NULL, 'hospital', 1, 'خیابان سلمان فارسی', NULL, 0, 7, 'علی', NULL, NULL, TRUE, FALSE, NULL, 'POINT (5418921.5 3674377.3)');

INSERT INTO METADATA_DIC (ID, LAYER_ID, FIELDNAME, FIELDVIEWNAME, IS_SHOWED) VALUES
    (1, 1, 'tel', 'تلفن', TRUE),
    (2, 1, 'address', 'نشانی', TRUE),
    (3, 1, 'beds', 'تعداد تخت', TRUE),
    (4, 2, 'fuel_types', 'نوع سوخت', TRUE),
    (5, 20000, 'icontype', 'نوع مکان', FALSE),
    (6, 20000, 'iconcolor', 'رنگ', FALSE);

INSERT INTO METADATA (ID, POINT_ID, DIC_ID, VALUE) VALUES
    (1, 1, 1, '061-33743011'),
    (2, 1, 2, 'اهواز، بلوار گلستان'),
    (3, 1, 3, '1,200'),
    (4, 2, 1, '061-32221122'),
    (5, 2, 3, '850'),
    (6, 3, 1, '061-33367501'),
    (7, 5, 4, 'بنزین، گازوئیل'),
    (8, 6, 4, 'بنزین'),
    (9, 7, 4, 'بنزین، CNG'),
    (10, 12, 5, 'home'),
    (11, 12, 6, '#3f51b5'),
    (12, 13, 5, 'work'),
    (13, 13, 6, '#e91e63');

INSERT INTO POLYGONS (ID, LAYER_ID, TITLE, GEOMETRY) VALUES
    (1, 101, 'پارک لاله', 'POLYGON ((5418420.6 3673595.5, 5418698.9 3673595.5, 5418698.9 3673856.1, 5418420.6 3673856.1, 5418420.6 3673595.5))'),
    (2, 101, 'پارک ساحلی', 'POLYGON ((5418921.5 3674768.3, 5419088.5 3674768.3, 5419088.5 3675419.9, 5418921.5 3675419.9, 5418921.5 3674768.3))'),
    (3, 201, 'طرح ترافیک', 'POLYGON ((5417919.6 3673725.8, 5419923.4 3673725.8, 5419923.4 3675419.9, 5417919.6 3675419.9, 5417919.6 3673725.8))'),
    (4, 202, 'زوج و فرد', 'POLYGON ((5417029.1 3672813.7, 5421036.6 3672813.7, 5421036.6 3676332.1, 5417029.1 3676332.1, 5417029.1 3672813.7))');

INSERT INTO ROADS (ID, NAME, HIGHWAY, ICON, BRIDGE, TUNNEL, GEOMETRY) VALUES
    (1, 'نادری', 'street', 'street', 0, 0, 'LINESTRING (5417919.6 3674703.1, 5419032.8 3674651.0, 5420146.0 3674572.8)'),
    (2, 'پاسداران', 'boulevard', 'boulevard', 0, 0, 'LINESTRING (5420702.6 3671771.4, 5420980.9 3673725.8, 5421259.2 3675680.5)'),
    (3, 'پل سفید', 'primary', 'bridge', 1, 0, 'LINESTRING (5418420.6 3674247.0, 5418754.5 3674194.9, 5419088.5 3674142.8)'),
    (4, 'بهار', 'alley', 'alley', 0, 0, 'LINESTRING (5419478.1 3674051.6, 5419700.7 3674181.9)'),
    (5, NULL, 'residential', 'street', 0, 0, 'LINESTRING (5419700.7 3673856.1, 5419867.7 3673986.4)');

INSERT INTO BUS_STATIONS (ID, TITLE, IS_ACCESSIBILITY, GEOMETRY) VALUES
    (1, 'میدان ساعت', TRUE, 'POINT (5418030.9 3674690.1)'),
    (2, 'چهارراه نادری', FALSE, 'POINT (5418587.5 3674664.0)'),
    (3, 'پل سفید', TRUE, 'POINT (5418921.5 3674168.8)'),
    (4, 'امانیه', FALSE, 'POINT (5419366.8 3673725.8)');

INSERT INTO BUS_LINES (ID, LINE_NUMBER, TITLE, DETAIL, IS_ACCESSIBILITY, GEOMETRY) VALUES
    (101, '12', 'خط ۱۲', 'میدان ساعت - امانیه', TRUE, 'LINESTRING (5418030.9 3674690.1, 5418587.5 3674664.0, 5418921.5 3674168.8, 5419366.8 3673725.8)'),
    (102, '12', 'خط ۱۲', 'امانیه - میدان ساعت', TRUE, 'LINESTRING (5419366.8 3673725.8, 5418921.5 3674168.8, 5418587.5 3674664.0, 5418030.9 3674690.1)');

INSERT INTO STATION_LINE (STATION_ID, LINE_ID, `order`) VALUES
    (1, 101, 1),
    (2, 101, 2),
    (3, 101, 3),
    (4, 101, 4),
    (4, 102, 1),
    (3, 102, 2),
    (2, 102, 3),
    (1, 102, 4);

INSERT INTO METRO_LINES (ID, LINENUMBER, TITLE, ORIGIN, DESTINATION, COLOR, GEOMETRY) VALUES
    (1, 1, 'خط ۱', 'کوی ملت', 'دانشگاه', '#e53935', 'LINESTRING (5416806.4 3675680.5, 5418142.3 3674768.3, 5419923.4 3673334.9)');

INSERT INTO METRO_STATIONS (ID, LINENUMBER, TITLE, GATES, TIMING, PRICE, GEOMETRY) VALUES
    (1, 1, 'کوی ملت', '[{"geometry": "POINT (5416761.9 3675706.6)"}, {"geometry": "POINT (5416850.9 3675654.4)"}]',
        '[["به سوی", "اولین قطار", "آخرین قطار"], ["دانشگاه", "06:00", "21:30"]]',
        '[["مقصد", "هزینه (ریال)"], ["میدان شهدا", "50000"], ["دانشگاه", "70000"]]', 'POINT (5416806.4 3675680.5)'),
    (2, 1, 'میدان شهدا', '[{"geometry": "POINT (5418097.7 3674794.3)"}, {"geometry": "POINT (5418186.8 3674742.2)"}]',
        '[["به سوی", "اولین قطار", "آخرین قطار"], ["کوی ملت", "06:06", "21:36"], ["دانشگاه", "06:08", "21:38"]]',
        '[["مقصد", "هزینه (ریال)"], ["کوی ملت", "50000"], ["دانشگاه", "50000"]]', 'POINT (5418142.3 3674768.3)'),
    (3, 1, 'دانشگاه', '[{"geometry": "POINT (5419878.8 3673361.0)"}, {"geometry": "POINT (5419967.9 3673308.9)"}]',
        '[["به سوی", "اولین قطار", "آخرین قطار"], ["کوی ملت", "06:00", "21:30"]]',
        '[["مقصد", "هزینه (ریال)"], ["میدان شهدا", "50000"], ["کوی ملت", "70000"]]', 'POINT (5419923.4 3673334.9)');
