-- Hospital.db (app asset, copied to /data/data/tw.org.fennefen.phonereg/database/ on each launch).
-- Area: the city list of the first-visit form (M03_I17); Area_id is sent as the patient's AdrArea (int).
-- symption: symptom -> department per hospital code (M09_I11); DeptId is a sub-division DivNo of the
-- registration service (numeric: M03_I13 sends it through Integer.valueOf).
CREATE TABLE Area (Area_id VARCHAR(4), Area_Name VARCHAR(20));
INSERT INTO Area VALUES ('1', '臺北市');
INSERT INTO Area VALUES ('2', '新北市');
INSERT INTO Area VALUES ('3', '基隆市');
INSERT INTO Area VALUES ('4', '桃園市');
INSERT INTO Area VALUES ('5', '新竹市');
INSERT INTO Area VALUES ('6', '新竹縣');
INSERT INTO Area VALUES ('7', '苗栗縣');
INSERT INTO Area VALUES ('8', '臺中市');
INSERT INTO Area VALUES ('9', '彰化縣');
INSERT INTO Area VALUES ('10', '南投縣');
INSERT INTO Area VALUES ('11', '雲林縣');
INSERT INTO Area VALUES ('12', '嘉義市');
INSERT INTO Area VALUES ('13', '嘉義縣');
INSERT INTO Area VALUES ('14', '臺南市');
INSERT INTO Area VALUES ('15', '高雄市');
INSERT INTO Area VALUES ('16', '屏東縣');
INSERT INTO Area VALUES ('17', '宜蘭縣');
INSERT INTO Area VALUES ('18', '花蓮縣');
INSERT INTO Area VALUES ('19', '臺東縣');
INSERT INTO Area VALUES ('20', '澎湖縣');
INSERT INTO Area VALUES ('21', '金門縣');
INSERT INTO Area VALUES ('22', '連江縣');

CREATE TABLE symption (hospitalID VARCHAR(2), SymptionName VARCHAR(40), DeptId VARCHAR(10), DeptName VARCHAR(20));
INSERT INTO symption VALUES ('A', '胸悶、心悸', '1010', '心臟內科');
INSERT INTO symption VALUES ('A', '咳嗽、喘', '1020', '胸腔內科');
INSERT INTO symption VALUES ('A', '腹痛、腹瀉', '1030', '胃腸肝膽科');
INSERT INTO symption VALUES ('A', '血糖偏高', '1040', '新陳代謝科');
INSERT INTO symption VALUES ('A', '頭痛、頭暈', '1050', '神經內科');
INSERT INTO symption VALUES ('A', '骨折、關節痛', '2020', '骨科');
INSERT INTO symption VALUES ('A', '頻尿、血尿', '2030', '泌尿科');
INSERT INTO symption VALUES ('A', '兒童發燒', '3020', '小兒科');
INSERT INTO symption VALUES ('A', '視力模糊', '4010', '眼科');
INSERT INTO symption VALUES ('A', '皮膚癢、紅疹', '4030', '皮膚科');
INSERT INTO symption VALUES ('B', '咳嗽、喘', '1020', '胸腔內科');
INSERT INTO symption VALUES ('B', '腹痛、腹瀉', '1030', '胃腸肝膽科');
INSERT INTO symption VALUES ('B', '骨折、關節痛', '2020', '骨科');
INSERT INTO symption VALUES ('B', '喉嚨痛、鼻塞', '4020', '耳鼻喉科');
INSERT INTO symption VALUES ('G', '胸悶、心悸', '1010', '心臟內科');
INSERT INTO symption VALUES ('G', '兒童發燒', '3020', '小兒科');
INSERT INTO symption VALUES ('G', '月經不規則', '3010', '婦產科');
INSERT INTO symption VALUES ('G', '感冒、發燒', '5010', '家庭醫學科');
