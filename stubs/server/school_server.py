#!/usr/bin/env python3
"""Stand-in for the school's web service, which can't be had here.

It answers the paths the app posts to (AppHttpClient.doPost and LoginActivity.login) and serves
the files it hands out, on this machine at the port of wsUrl in src/main/res/raw/dev.properties.
Its state lives in memory, loaded from school_data.json beside it; every reply is computed from
the request and that state. Dates in the data are relative to today: {d:N} is today plus N days,
{m:N:DD} is day DD of the month N months from this one; {base} in a file URL is this server.

Three paths stand for the school's own side, for tests: POST /_reset reloads the data, POST
/_publish (table, row as JSON) adds or changes a row as the school's staff would, and GET /_log
lists the requests served since the last reset.
"""
import datetime
import json
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
TABLES = ('message', 'notice', 'homework', 'homework_reply', 'attendance', 'leave', 'schedule')
USER_KEYS = ('id', 'name', 'areaCode', 'tel', 'password', 'updated', 'status')
state = {}
log = []
lock = threading.Lock()


def relative_dates(text):
    today = datetime.date.today()

    def day(m):
        return (today + datetime.timedelta(days=int(m.group(1)))).isoformat()

    def month(m):
        year, index = divmod(today.year * 12 + today.month - 1 + int(m.group(1)), 12)
        return '%04d-%02d-%s' % (year, index + 1, m.group(2))

    return re.sub(r'\{m:(-?\d+):(\d\d)\}', month, re.sub(r'\{d:(-?\d+)\}', day, text))


def load():
    with open(os.path.join(HERE, 'school_data.json'), encoding='utf-8') as f:
        data = json.loads(relative_dates(f.read()))
    state.clear()
    state.update(data)
    state['counter'] = max(int(row['updated']) for table in TABLES for row in state[table])
    del log[:]


def next_updated():
    state['counter'] += 1
    return str(state['counter'])


def find(table, **keys):
    return next((row for row in state[table] if all(row[k] == v for k, v in keys.items())), None)


def rows(table, student_id, mark=-1):
    return [row for row in state[table] if row['studentId'] == student_id and int(row['updated']) > mark]


def user_of(form):
    return find('users', id=form.get('userId', ''))


def student_of(form):
    user = user_of(form)
    return user and find('students', id=form.get('studentId', ''), userId=user['id'])


def fail(msg):
    return {'code': 0, 'msg': msg}


def login(form):
    user = find('users', areaCode=form.get('LoginForm[areaCode]', ''), tel=form.get('LoginForm[tel]', ''))
    if user is None or user['password'] != form.get('LoginForm[password]'):
        return fail('Wrong phone number or password')
    if not find('students', userId=user['id'], schoolId=form.get('schoolId', '')):
        return fail('No student of yours is at this school')
    return {'code': 1, 'msg': 'Login success', 'user': {k: user[k] for k in USER_KEYS}}


def synced(user, msg):
    students = []
    for student in state['students']:
        if student['userId'] == user['id']:
            entry = dict(student, school=find('schools', id=student['schoolId']))
            for key, table in (('msg', 'message'), ('ntc', 'notice'), ('att', 'attendance'),
                               ('hwk', 'homework'), ('hwk_reply', 'homework_reply')):
                entry[key] = rows(table, student['id'])
            students.append(entry)
    return {'code': 1, 'msg': msg, 'updated': state['counter'], 'students': students}


def device_fields(form):
    return {k: form.get(k, '') for k in ('deviceId', 'deviceType', 'model', 'registrationId')}


def login_track(form):
    user = user_of(form)
    if user is None:
        return fail('Please log in again')
    mine = [d for d in state['devices'] if d['userId'] == user['id']]
    device = find('devices', userId=user['id'], deviceId=form.get('deviceId', ''))
    if device is None:
        if len(mine) >= int(user['deviceLimit']):
            return {'code': 2, 'msg': 'Your account has reached its limit of %s devices: replace one' % user['deviceLimit'],
                    'devices': [{k: d[k] for k in ('id', 'deviceType', 'model')} for d in mine]}
        device = {'id': str(1 + max([int(d['id']) for d in state['devices']] + [0])), 'userId': user['id']}
        state['devices'].append(device)
    device.update(device_fields(form))
    return synced(user, 'OK')


def replace_device(form):
    user = user_of(form)
    device = user and find('devices', userId=user['id'], id=form.get('id', ''))
    if device is None:
        return fail('No such device')
    device.update(device_fields(form))
    return synced(user, 'Device replaced')


def update_registration(form):
    user = user_of(form)
    device = user and find('devices', userId=user['id'], deviceId=form.get('deviceId', ''))
    if device is None:
        return fail('Unknown device')
    device['registrationId'] = form.get('registrationId', '')
    return {'code': 1, 'msg': 'OK'}


def news(table, *extra):
    def answer(form):
        student = student_of(form)
        if student is None:
            return fail('Unknown student')
        mark = int(form.get('updated') or 0)
        reply = {name: rows(name, student['id'], mark) for name in (table,) + extra}
        reply['updated'] = state['counter']
        return reply
    return answer


def leaves(form):
    student = student_of(form)
    return rows('leave', student['id'], int(form.get('updated') or 0)) if student else []


def schedules(form):
    mark = int(form.get('updated') or 0)
    return [s for s in state['schedule'] if s['schoolId'] == form.get('schoolId') and int(s['updated']) > mark]


def mark_read(table, id_key, status_key):
    def answer(form):
        student = student_of(form)
        row = student and find(table, id=form.get(id_key, ''), studentId=student['id'])
        if row is None:
            return fail('Not found')
        if row[status_key] != '6':
            row[status_key] = '4'
        return {'code': 1, 'msg': 'OK'}
    return answer


def answer_notice(form):
    student = student_of(form)
    notice = student and find('notice', id=form.get('noticeId', ''), studentId=student['id'])
    if notice is None:
        return fail('No such notice')
    if user_of(form)['password'] != form.get('password'):
        return fail('Wrong password')
    if notice['needReply'] != '1':
        return fail('This notice needs no reply')
    if notice['expiryDate'] < datetime.date.today().isoformat():
        return fail('This notice has expired')
    fields = json.loads(notice['noticeFieldAnswer'])
    for field in fields:
        field['answer'] = form.get('answer[%s]' % field['id'], '')
    updated = next_updated()
    notice.update(noticeFieldAnswer=json.dumps(fields), n2sStatus='6', n2sUpdated=updated,
                  signDate=datetime.date.today().isoformat(), updated=updated)
    return {'code': 1, 'msg': 'Your reply is saved',
            'notice': {k: notice[k] for k in ('n2sStatus', 'n2sUpdated', 'noticeFieldAnswer')}}


def create_leave(form):
    student = student_of(form)
    if student is None:
        return fail('Unknown student')
    if user_of(form)['password'] != form.get('password'):
        return fail('Wrong password')
    leave = {k: form.get('Leave[%s]' % k, '') for k in
             ('leaveType', 'content', 'startDate', 'endDate', 'ampmStartDate', 'ampmEndDate')}
    if leave['endDate'] < leave['startDate']:
        return fail('The leave ends before it starts')
    leave.update(id=str(1 + max(int(l['id']) for l in state['leave'])), studentId=student['id'], remark='',
                 created=datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S'), status='0', sta='0',
                 updated=next_updated())
    state['leave'].append(leave)
    return {'code': 1, 'msg': 'Your leave application is sent', 'leave': leave}


def reset_password(form):
    user = user_of(form)
    if user is None or user['password'] != form.get('currentPw'):
        return fail('The current password is wrong')
    user['password'] = form.get('NewPw', '')
    return {'code': 1, 'msg': 'Your password is changed'}


def publish(form):
    row = json.loads(relative_dates(form['row']))
    row['updated'] = next_updated()
    table = state[form['table']]
    table[:] = [r for r in table if r['id'] != row['id']] + [row]
    return {'code': 1, 'updated': row['updated']}


def reset(form):
    load()
    return {'code': 1}


ROUTES = {
    'user/login2': login, 'device/loginTrack': login_track, 'device/replace': replace_device,
    'device/updateRegistrationId': update_registration, 'message/getNew5': news('message'),
    'notice/getNew4': news('notice'), 'homework/getNew3': news('homework', 'homework_reply'),
    'attendance/getNew': news('attendance'), 'leave/getUpdate': leaves, 'calendar/getNew4': schedules,
    'message/updateIsRead': mark_read('message', 'messageId', 'm2sStatus'),
    'notice/updateIsRead': mark_read('notice', 'noticeId', 'n2sStatus'),
    'notice/updateAnswer3': answer_notice, 'leave/create': create_leave, 'user/resetPasswd': reset_password,
    '_publish': publish, '_reset': reset,
}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind='application/json'):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.lstrip('/')
        if path == '_log':
            with lock:
                return self.send(200, json.dumps(log).encode())
        name = os.path.basename(path)
        file = os.path.join(HERE, 'files', name)
        if path != 'files/' + name or not os.path.isfile(file):
            return self.send(404, b'not found', 'text/plain')
        with open(file, 'rb') as f:
            self.send(200, f.read(), 'application/octet-stream')

    def do_POST(self):
        path = self.path.lstrip('/')
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        if path not in ROUTES:
            return self.send(404, json.dumps(fail('Unknown path')).encode())
        with lock:
            if not path.startswith('_'):
                log.append({'path': path, 'form': form})
            reply = ROUTES[path](form)
        text = json.dumps(reply).replace('{base}', 'http://%s/' % self.headers['Host'])
        self.send(200, (text + '\n').encode())

    def log_message(self, fmt, *args):
        print('%s %s' % (self.command, self.path), flush=True)


def port():
    with open(os.path.join(HERE, '..', '..', 'src', 'main', 'res', 'raw', 'dev.properties')) as f:
        url = re.search(r'^wsUrl=(.*)$', f.read(), re.M).group(1)
    return int(re.search(r':(\d+)/', url).group(1))


if __name__ == '__main__':
    load()
    ThreadingHTTPServer(('127.0.0.1', port()), Handler).serve_forever()
