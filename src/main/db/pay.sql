-- pay.db (app asset, copied to /data/data/tw.org.fennefen.phonereg/database/ when absent): the
-- cities and their districts for the receipt mailing address (M10_I04_Address). Row 0 of city is
-- the "none chosen" entry; div_id is the district's postal code.
CREATE TABLE city (
  city_id VARCHAR(4),
  city_name VARCHAR(20)
);
CREATE TABLE city_divition (
  div_id VARCHAR(6),
  city_id VARCHAR(4),
  div_name VARCHAR(20)
);
INSERT INTO city VALUES ('00', '請選擇縣市');
INSERT INTO city VALUES ('01', '臺北市');
INSERT INTO city VALUES ('02', '新北市');
INSERT INTO city VALUES ('03', '桃園市');
INSERT INTO city VALUES ('04', '臺中市');
INSERT INTO city VALUES ('05', '高雄市');
INSERT INTO city_divition VALUES ('', '00', '請選擇鄉鎮市區');
INSERT INTO city_divition VALUES ('100', '01', '中正區');
INSERT INTO city_divition VALUES ('103', '01', '大同區');
INSERT INTO city_divition VALUES ('104', '01', '中山區');
INSERT INTO city_divition VALUES ('105', '01', '松山區');
INSERT INTO city_divition VALUES ('106', '01', '大安區');
INSERT INTO city_divition VALUES ('108', '01', '萬華區');
INSERT INTO city_divition VALUES ('110', '01', '信義區');
INSERT INTO city_divition VALUES ('111', '01', '士林區');
INSERT INTO city_divition VALUES ('112', '01', '北投區');
INSERT INTO city_divition VALUES ('114', '01', '內湖區');
INSERT INTO city_divition VALUES ('115', '01', '南港區');
INSERT INTO city_divition VALUES ('116', '01', '文山區');
INSERT INTO city_divition VALUES ('220', '02', '板橋區');
INSERT INTO city_divition VALUES ('221', '02', '汐止區');
INSERT INTO city_divition VALUES ('231', '02', '新店區');
INSERT INTO city_divition VALUES ('234', '02', '永和區');
INSERT INTO city_divition VALUES ('235', '02', '中和區');
INSERT INTO city_divition VALUES ('236', '02', '土城區');
INSERT INTO city_divition VALUES ('241', '02', '三重區');
INSERT INTO city_divition VALUES ('242', '02', '新莊區');
INSERT INTO city_divition VALUES ('251', '02', '淡水區');
INSERT INTO city_divition VALUES ('330', '03', '桃園區');
INSERT INTO city_divition VALUES ('320', '03', '中壢區');
INSERT INTO city_divition VALUES ('324', '03', '平鎮區');
INSERT INTO city_divition VALUES ('326', '03', '楊梅區');
INSERT INTO city_divition VALUES ('400', '04', '中區');
INSERT INTO city_divition VALUES ('401', '04', '東區');
INSERT INTO city_divition VALUES ('402', '04', '南區');
INSERT INTO city_divition VALUES ('403', '04', '西區');
INSERT INTO city_divition VALUES ('404', '04', '北區');
INSERT INTO city_divition VALUES ('406', '04', '北屯區');
INSERT INTO city_divition VALUES ('407', '04', '西屯區');
INSERT INTO city_divition VALUES ('408', '04', '南屯區');
INSERT INTO city_divition VALUES ('800', '05', '新興區');
INSERT INTO city_divition VALUES ('801', '05', '前金區');
INSERT INTO city_divition VALUES ('802', '05', '苓雅區');
INSERT INTO city_divition VALUES ('803', '05', '鹽埕區');
INSERT INTO city_divition VALUES ('804', '05', '鼓山區');
INSERT INTO city_divition VALUES ('806', '05', '前鎮區');
INSERT INTO city_divition VALUES ('807', '05', '三民區');
