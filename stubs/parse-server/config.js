// Stand-in for the app's Parse Server: parse-server CLI configuration (the CLI require()s this
// file). Local only: 127.0.0.1:1337/parse on a throw-away PostgreSQL (see backend.sh).
const path = require('path');
const { mailAdapter, PushLogAdapter } = require('./adapters');

const url = 'http://127.0.0.1:1337/parse';

module.exports = {
  appId: 'tokotownPro',
  clientKey: 'tokotownProClient',
  masterKey: 'tokotownProMaster',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
  port: 1337,
  host: '127.0.0.1',
  mountPath: '/parse',
  serverURL: url,
  publicServerURL: url, // base of the links in verification / password-reset mails
  appName: 'Merchant stand-in',
  cloud: path.join(__dirname, 'cloud/main.js'),
  allowClientClassCreation: true, // the app saves classes the seed does not create (stores, campaigns...)
  enforcePrivateUsers: false, // users readable by others (pointers to users are included)
  // The app looks users up by email with the client key (login step 1), so email must be queryable.
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  // Sign-up and the cloud function sendVerificationEmail mail the verification link; login stays
  // allowed before verification (the app shows its own "verify your email" screen).
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false,
  emailVerifyTokenValidityDuration: 24 * 3600,
  emailVerifyTokenReuseIfValid: true, // the sign-up mail and a resent mail carry the same link
  emailAdapter: mailAdapter,
  push: { adapter: new PushLogAdapter() },
  // Files go to ./files under the working directory, which backend.sh sets to the state folder.
  filesAdapter: { module: '@parse/fs-files-adapter' },
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  logLevel: process.env.PARSE_LOG_LEVEL || 'info',
};
