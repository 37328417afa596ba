// Stand-in for the app's Parse Server: mail, SMS and push "senders" that only append JSON lines to
// files in the state folder ($PARSE_STANDIN_STATE): mails.jsonl, sms.jsonl, push.jsonl.
// Nothing leaves the machine.
const fs = require('fs');
const path = require('path');

const STATE = process.env.PARSE_STANDIN_STATE || '/tmp/tokotown-parse-standin';

function append(file, record) {
  fs.mkdirSync(STATE, { recursive: true });
  fs.appendFileSync(path.join(STATE, file), JSON.stringify({ at: new Date().toISOString(), ...record }) + '\n');
}

// parse-server calls sendVerificationEmail / sendPasswordResetEmail with the real link of its
// own flow; sendMail serves Parse.Cloud.sendEmail.
const mailAdapter = {
  sendMail({ to, subject, text }) {
    append('mails.jsonl', { to, subject, text });
    return Promise.resolve();
  },
  sendVerificationEmail({ link, appName, user }) {
    const to = user.get('email');
    append('mails.jsonl', {
      kind: 'verify_email', to, link, subject: `Please verify your e-mail for ${appName}`,
      text: `Hi,\n\nPlease confirm the e-mail address ${to} with ${appName}:\n${link}\n`,
    });
    return Promise.resolve();
  },
  sendPasswordResetEmail({ link, appName, user }) {
    const to = user.get('email');
    append('mails.jsonl', {
      kind: 'password_reset', to, link, subject: `Password reset for ${appName}`,
      text: `Hi,\n\nYou asked to reset your password for ${appName}. Choose a new one here:\n${link}\n`,
    });
    return Promise.resolve();
  },
};

function sms(phone, message) {
  append('sms.jsonl', { phone, message });
}

class PushLogAdapter {
  getValidPushTypes() { return ['android', 'ios', 'gcm', 'fcm']; }
  send(body, installations) {
    append('push.jsonl', {
      data: body.data,
      to: installations.map((i) => ({ installationId: i.installationId, deviceToken: i.deviceToken })),
    });
    return Promise.resolve(installations.map((i) => ({
      transmitted: true, device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
    })));
  }
}

module.exports = { mailAdapter, sms, PushLogAdapter };
