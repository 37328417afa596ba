// Stand-in for the app's Parse Server: cloud code. Every cloud function the app calls, with the
// params its callers send and the result shapes they read. The "Stripe" functions keep their own
// state in the master-key-only class StandInStripeObject (kind customer / payment_method /
// setup_intent / payment_intent / subscription) and never contact anything: card numbers are only
// checked (Luhn, expiry, CVC) and only brand + last 4 digits are kept. Billing is a stand-in: a
// pack purchase is declined unless the Parse Config parameter standInBillingPaid is true, which
// only a test sets (PUT /parse/config with the master key). Mails go through the mail adapter and
// SMS to $PARSE_STANDIN_STATE/sms.jsonl (see ../adapters.js).
const crypto = require('crypto');
const { sms } = require('../adapters');

const M = { useMasterKey: true };
const STRIPE = 'StandInStripeObject';
const DECLINED = 'Your card was declined (billing stand-in: payments are not processed)';

function fail(message, code = Parse.Error.SCRIPT_FAILED) {
  throw new Parse.Error(code, message);
}
const rid = (prefix) => `${prefix}_${crypto.randomBytes(12).toString('hex')}`;
const num = (v) => Number(v || 0);
const unix = (d) => Math.floor(d.getTime() / 1000);
const addMonths = (d, n) => { const r = new Date(d); r.setMonth(r.getMonth() + n); return r; };
const later = (a, b) => (a && a > b ? a : b);
const isEmail = (s) => typeof s === 'string' && /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(s);

function requireUser(req) {
  if (!req.user) fail('You must be logged in.', Parse.Error.INVALID_SESSION_TOKEN);
  return req.user;
}

// The caller's user (fresh) and its merchant profile (ProxyCustomers, with country).
async function customerOf(req) {
  const user = await requireUser(req).fetch(M);
  const ptr = user.get('proxyCustomers');
  if (!ptr) fail('This account has no merchant profile.');
  const customer = await new Parse.Query('ProxyCustomers').include('country').get(ptr.id, M);
  return { user, customer };
}

async function walletOf(customer, user) {
  const found = await new Parse.Query('ProxyCustomerWallet').equalTo('customer', customer).first(M);
  if (found) return found;
  const wallet = new Parse.Object('ProxyCustomerWallet', {
    customer, balance: 0, totalUsed: 0, totalEarned: 0, credit: 0, isAutoRenew: false,
  });
  const ptr = customer.get('country');
  const country = ptr && await new Parse.Query('ProxyCountry').get(ptr.id, M).catch(() => null);
  if (country && country.get('currency')) wallet.set('currency', country.get('currency'));
  if (user) wallet.setACL(new Parse.ACL(user));
  return wallet.save(null, M);
}

// ---------------------------------------------------------------- "Stripe" state
async function stripeFind(kind, id, user, label) {
  const obj = id && await new Parse.Query(STRIPE).equalTo('kind', kind).equalTo('stripeId', String(id)).first(M);
  const owner = obj && obj.get('owner');
  if (!obj || (owner && (!user || owner.id !== user.id))) fail(`No such ${label}: '${id}'`);
  return obj;
}

async function stripeNew(kind, prefix, user, data) {
  const obj = new Parse.Object(STRIPE, { kind, stripeId: rid(prefix), data: { ...data, created: unix(new Date()) } });
  if (user) obj.set('owner', user);
  return obj.save(null, M);
}

const view = (obj, object) => ({ id: obj.get('stripeId'), object, livemode: false, ...obj.get('data') });

function pmView(pm) {
  const v = view(pm, 'payment_method');
  return { ...v, type: 'card', brand: v.card.brand, last4: v.card.last4, exp_month: v.card.exp_month, exp_year: v.card.exp_year };
}

function luhn(digits) {
  let sum = 0;
  for (let i = 0; i < digits.length; i++) {
    let d = Number(digits[digits.length - 1 - i]);
    if (i % 2 === 1) { d *= 2; if (d > 9) d -= 9; }
    sum += d;
  }
  return sum % 10 === 0;
}

function brandOf(n) {
  if (/^4/.test(n)) return 'visa';
  if (/^(5[1-5]|2(2[2-9]|[3-6]\d|7[01]|720))/.test(n)) return 'mastercard';
  if (/^3[47]/.test(n)) return 'amex';
  if (/^(6011|65|64[4-9])/.test(n)) return 'discover';
  if (/^35/.test(n)) return 'jcb';
  if (/^(36|38|30[0-5])/.test(n)) return 'diners';
  if (/^62/.test(n)) return 'unionpay';
  return 'unknown';
}

async function createCustomer(req, data) {
  if (data.email !== undefined && data.email !== null && !isEmail(data.email)) fail('Invalid email address: ' + data.email);
  const clean = Object.fromEntries(Object.entries(data).filter(([, v]) => v !== undefined && v !== null && v !== ''));
  return view(await stripeNew('customer', 'cus', req.user, clean), 'customer');
}

Parse.Cloud.define('createStripeCustomer', (req) => {
  const { email, phone, name } = req.params;
  return createCustomer(req, { email, phone, name });
});

Parse.Cloud.define('createStripeCustomerAnonymous', (req) => createCustomer(req, {}));

Parse.Cloud.define('createStripeCustomerWithAddress', (req) => {
  const { email, phone, name, address, city, postalcode, country } = req.params;
  return createCustomer(req, { email, phone, name, address: { line1: address, city, postal_code: postalcode, country } });
});

Parse.Cloud.define('createEphemeralKey', async (req) => {
  const { customer_id: customerId, api_version: apiVersion } = req.params;
  if (!apiVersion) fail('Stripe-Version (api_version) is required for ephemeral keys.');
  await stripeFind('customer', customerId, req.user, 'customer');
  const created = unix(new Date());
  return {
    id: rid('ephkey'), object: 'ephemeral_key', livemode: false, created, expires: created + 3600,
    secret: rid('ek_test'), associated_objects: [{ id: customerId, type: 'customer' }],
  };
});

Parse.Cloud.define('createStripePaymentMethod', async (req) => {
  const number = String(req.params.card || '').replace(/[\s-]/g, '');
  if (!/^\d{12,19}$/.test(number) || !luhn(number)) fail('Your card number is incorrect.');
  const month = String(req.params.month || '').trim();
  const yearText = String(req.params.year || '').trim();
  if (!/^\d{1,2}$/.test(month) || +month < 1 || +month > 12 || !/^(\d{2}|\d{4})$/.test(yearText)) {
    fail("Your card's expiration date is incorrect.");
  }
  const year = yearText.length === 2 ? 2000 + Number(yearText) : Number(yearText);
  const now = new Date();
  if (year < now.getFullYear() || (year === now.getFullYear() && +month < now.getMonth() + 1)) fail('Your card has expired.');
  if (!/^\d{3,4}$/.test(String(req.params.cvc || '').trim())) fail("Your card's security code is invalid.");
  const card = { brand: brandOf(number), last4: number.slice(-4), exp_month: +month, exp_year: year, funding: 'unknown' };
  return pmView(await stripeNew('payment_method', 'pm', req.user, { card, billing_details: {} }));
});

Parse.Cloud.define('attachPaymentMethodsToCustomer', async (req) => {
  const { ctk, pmt } = req.params;
  await stripeFind('customer', ctk, req.user, 'customer');
  const pm = await stripeFind('payment_method', pmt, req.user, 'payment method');
  const data = pm.get('data');
  if (data.customer && data.customer !== ctk) fail('This PaymentMethod is already attached to another customer.');
  pm.set('data', { ...data, customer: ctk });
  return pmView(await pm.save(null, M));
});

Parse.Cloud.define('createStripeSetupIntent', async (req) => {
  const { customerId, paymentMethodId } = req.params;
  await stripeFind('customer', customerId, req.user, 'customer');
  const pm = await stripeFind('payment_method', paymentMethodId, req.user, 'payment method');
  const data = pm.get('data');
  if (data.customer && data.customer !== customerId) fail('The PaymentMethod is attached to another customer.');
  if (!data.customer) await pm.save({ data: { ...data, customer: customerId } }, M); // confirming attaches it
  const si = await stripeNew('setup_intent', 'seti', req.user, {
    customer: customerId, payment_method: paymentMethodId, status: 'succeeded', usage: 'off_session',
  });
  return { ...view(si, 'setup_intent'), client_secret: `${si.get('stripeId')}_secret_${crypto.randomBytes(8).toString('hex')}` };
});

// ---------------------------------------------------------------- coupons
// Throws when the coupon can't be used by this customer (customer may be null: no per-customer checks).
async function checkUsable(coupon, customer) {
  if (coupon.get('validUntil') && coupon.get('validUntil') < new Date()) fail('This coupon has expired.');
  const country = coupon.get('country');
  const own = customer && customer.get('country');
  if (country && own && country.id !== own.id) fail('This coupon is not available in your country.');
  const used = () => new Parse.Query('StripeCouponCustomer').equalTo('coupon', coupon).equalTo('isUsed', true);
  if (num(coupon.get('maxNbUses')) > 0 && await used().count(M) >= num(coupon.get('maxNbUses'))) {
    fail('This coupon has reached its maximum number of uses.');
  }
  if (customer && await used().equalTo('customer', customer).count(M) > 0) fail('You have already used this coupon.');
  return coupon;
}

async function couponById(id) {
  try {
    return await new Parse.Query('StripeCoupon').get(String(id), M);
  } catch (e) {
    return fail(`No such coupon: '${id}'`);
  }
}

// Reduction in money (amount first, then percentage of the pack price) and extra influencers,
// in the order the app's payment screen applies them.
const cut = (c, price) => (!c ? 0 : num(c.get('amount')) > 0 ? num(c.get('amount'))
  : num(c.get('percentage')) > 0 ? price * num(c.get('percentage')) / 100 : 0);
const extra = (c) => (!c || num(c.get('amount')) > 0 || num(c.get('percentage')) > 0 ? 0 : num(c.get('nbInfluencers')));

Parse.Cloud.define('checkCoupon', async (req) => {
  const name = String(req.params.couponName || req.params.name || '').trim();
  if (!name) fail('Please enter a coupon code.');
  const coupon = await new Parse.Query('StripeCoupon').equalTo('name', name).first(M);
  // unknown code: no result, which the app reads as "no coupon" (a null result reaches the Android
  // SDK 1.17 as JSONObject.NULL, which its callbacks can't cast)
  if (!coupon || coupon.get('isInternal')) return undefined;
  let customer = null;
  if (req.user) customer = await customerOf(req).then((r) => r.customer, () => null);
  return checkUsable(coupon, customer);
});

Parse.Cloud.define('giveCoupon', async (req) => {
  const { user, customer } = await customerOf(req);
  const coupon = await checkUsable(await couponById(req.params.couponId), customer);
  if (coupon.get('isInternal')) fail(`No such coupon: '${req.params.couponId}'`);
  const nb = extra(coupon);
  if (nb <= 0) fail('Please use this coupon at payment page');
  const wallet = await walletOf(customer, user);
  const now = new Date();
  wallet.increment('balance', nb);
  wallet.increment('totalEarned', nb);
  if (num(coupon.get('nbMonthsValid')) > 0) {
    wallet.set('validUntil', later(wallet.get('validUntil'), addMonths(now, num(coupon.get('nbMonthsValid')))));
  }
  const used = new Parse.Object('StripeCouponCustomer', { customer, coupon, isUsed: true, usedAt: now });
  const entry = new Parse.Object('ProxyCustomerWalletEntry', {
    wallet, date: now, operation: 'gift', stripeCoupon: coupon, nbInfluencers: nb, price: 0,
    comment: `Voucher ${coupon.get('name')}`,
  });
  if (wallet.get('currency')) entry.set('currency', wallet.get('currency'));
  entry.setACL(readAcl(user));
  used.setACL(readAcl(user));
  await Parse.Object.saveAll([wallet, used, entry], M);
  return entry;
});

function readAcl(user) {
  const acl = new Parse.ACL();
  acl.setReadAccess(user.id, true);
  return acl;
}

// ---------------------------------------------------------------- billing
Parse.Cloud.define('createSubscriptionPack', async (req) => {
  const { user, customer } = await customerOf(req);
  const { paymentId, packId, couponId } = req.params;
  let pack;
  try {
    pack = await new Parse.Query('StripePacks').include('givenCoupon').get(String(packId), M);
  } catch (e) {
    fail(`No such pack: '${packId}'`);
  }
  const si = await stripeFind('setup_intent', paymentId, user, 'setupintent');
  if (si.get('data').status !== 'succeeded') fail('This card has not been confirmed.');
  const wallet = await walletOf(customer, user);
  if (pack.get('isOneShot') && await new Parse.Query('ProxyCustomerWalletEntry')
    .equalTo('wallet', wallet).equalTo('stripePack', pack).count(M) > 0) {
    fail('This one-time deal has already been used.');
  }
  const code = couponId ? await checkUsable(await couponById(couponId), customer) : null;
  if (code && code.get('isInternal')) fail(`No such coupon: '${couponId}'`);
  // Internal promotion: the pack's own coupon when it applies from the start, else one granted
  // to this customer and not used yet.
  const given = pack.get('givenCoupon');
  const granted = given && given.get('isFromStart') ? null : await new Parse.Query('StripeCouponCustomer')
    .equalTo('customer', customer).equalTo('isUsed', false).greaterThan('validUntil', new Date())
    .exists('coupon').include('coupon').first(M);
  const internal = given && given.get('isFromStart') ? given : granted && granted.get('coupon');
  const price = num(pack.get('price'));
  const amount = Math.max(0, price - cut(code, price) - cut(internal, price));
  const nb = num(pack.get('influencerInclude')) + extra(code) + extra(internal);

  const config = await Parse.Config.get(M);
  if (config.get('standInBillingPaid') !== true) fail(DECLINED);

  // Paid: record the payment, credit the wallet, write the entry the app shows.
  const { customer: stripeCustomer, payment_method: paymentMethod } = si.get('data');
  const payment = await stripeNew('payment_intent', 'pi', user, {
    amount, currency: pack.get('currency'), customer: stripeCustomer, payment_method: paymentMethod,
    setup_intent: si.get('stripeId'), status: 'succeeded',
  });
  const now = new Date();
  const months = num(pack.get('validityPeriod')) || 1;
  const renew = !!req.params.isAutoRenew && !pack.get('isOneShot');
  wallet.increment('balance', nb);
  wallet.increment('totalEarned', nb);
  if (num(pack.get('creditGiven')) > 0) wallet.increment('credit', num(pack.get('creditGiven')));
  wallet.set('validUntil', later(wallet.get('validUntil'), addMonths(now, months)));
  wallet.set({ topUpAt: now, isAutoRenew: renew, paymentGateway: 'stripe', currency: pack.get('currency') });
  if (renew) {
    wallet.set('autoRenewPack', pack);
    await stripeNew('subscription', 'sub', user, {
      customer: stripeCustomer, payment_method: paymentMethod, pack: pack.id, status: 'active',
      current_period_start: now.toISOString(), current_period_end: addMonths(now, months).toISOString(),
    });
  }
  const entry = new Parse.Object('ProxyCustomerWalletEntry', {
    wallet, date: now, operation: 'subscription', stripePack: pack, nbInfluencers: nb, price: amount,
    currency: pack.get('currency'), comment: `Payment ${payment.get('stripeId')}`,
  });
  if (code || internal) entry.set('stripeCoupon', code || internal);
  entry.setACL(readAcl(user));
  const toSave = [wallet, entry];
  if (code) toSave.push(new Parse.Object('StripeCouponCustomer', { customer, coupon: code, isUsed: true, usedAt: now }));
  if (granted && internal) toSave.push(granted.set({ isUsed: true, usedAt: now }));
  if (given && !given.get('isFromStart')) { // the pack grants its coupon for a later purchase
    toSave.push(new Parse.Object('StripeCouponCustomer', {
      customer, coupon: given, isUsed: false, validUntil: addMonths(now, num(given.get('nbMonthsValid')) || 1),
    }));
  }
  toSave.filter((o) => o.className === 'StripeCouponCustomer').forEach((o) => o.setACL(readAcl(user)));
  await Parse.Object.saveAll(toSave, M);
  return entry;
});

Parse.Cloud.define('stripeListSubscriptions', async (req) => {
  const user = requireUser(req);
  const subs = await new Parse.Query(STRIPE).equalTo('kind', 'subscription').equalTo('owner', user).find(M);
  const list = [];
  for (const sub of subs) {
    const s = sub.get('data');
    if (!['active', 'trialing'].includes(s.status)) continue;
    const pack = await new Parse.Query('StripePacks').get(s.pack, M).catch(() => null);
    if (!pack) continue;
    // Shaped as the app's StripePlan objects (not stored: the plan of a stand-in subscription is its pack).
    list.push({
      __type: 'Object', className: 'StripePlan', title: pack.get('name'), content: pack.get('content'),
      currency: pack.get('currency'), currencyShow: pack.get('currency'), amount: num(pack.get('price')),
      amountShow: num(pack.get('price')), interval: num(pack.get('validityPeriod')) >= 12 ? 'year' : 'month',
      maxInfluencers: num(pack.get('influencerInclude')), active: true, isProduction: true, stripeId: sub.get('stripeId'),
      subscription: {
        id: sub.get('stripeId'), status: s.status, current_period_start: s.current_period_start,
        current_period_end: s.current_period_end, cancel_at_period_end: false,
      },
    });
  }
  return list;
});

Parse.Cloud.define('stripeCancelSubscription', async (req) => {
  const user = requireUser(req);
  const sub = await stripeFind('subscription', req.params.planId, user, 'subscription');
  const data = sub.get('data');
  if (data.status === 'canceled') fail('This subscription is already canceled.');
  await sub.save({ data: { ...data, status: 'canceled', canceled_at: unix(new Date()) } }, M);
  const ptr = user.get('proxyCustomers');
  const wallet = ptr && await new Parse.Query('ProxyCustomerWallet').equalTo('customer', ptr).first(M);
  if (wallet && wallet.get('autoRenewPack') && wallet.get('autoRenewPack').id === data.pack) {
    await wallet.save({ isAutoRenew: false }, M);
  }
  return sub.get('stripeId');
});

// ---------------------------------------------------------------- mail, SMS, push
Parse.Cloud.define('sendVerificationEmail', async (req) => {
  const user = await requireUser(req).fetch(M);
  const email = user.get('email');
  if (!email) fail('This account has no e-mail address.');
  if (user.get('emailVerified')) return { email, emailVerified: true, sent: false };
  await Parse.User.requestEmailVerification(email); // parse-server's own flow mails the link
  return { email, emailVerified: false, sent: true };
});

Parse.Cloud.define('sendEmail', async (req) => {
  requireUser(req);
  const { brand, templateId } = req.params;
  const emails = [].concat(req.params.emails || []);
  if (!emails.length || !emails.every(isEmail)) fail('Invalid e-mail address list.');
  if (!templateId) fail('Missing templateId.');
  for (const to of emails) {
    await Parse.Cloud.sendEmail({
      to, subject: `${brand || 'App'}: message ${templateId}`,
      text: `Message "${templateId}" of ${brand || 'the app'} for ${to}.`,
    });
  }
  return `Sent ${emails.length} e-mail(s)`;
});

Parse.Cloud.define('sendTwilio', (req) => {
  requireUser(req);
  const phone = String(req.params.phone || '').replace(/[\s()-]/g, '');
  const message = String(req.params.message || '');
  if (!/^\+?\d{6,15}$/.test(phone)) fail('Invalid phone number: ' + req.params.phone);
  if (!message || message.length > 1600) fail('The message must have 1 to 1600 characters.');
  sms(phone, message);
  return { sid: 'SM' + crypto.randomBytes(16).toString('hex'), to: phone, status: 'queued' };
});

Parse.Cloud.define('setDeviceToken', async (req) => {
  const { installationId, deviceToken } = req.params;
  if (!installationId || !deviceToken) fail('installationId and deviceToken are required.');
  if (req.installationId && req.installationId !== installationId) {
    fail('This installation may only set its own token.', Parse.Error.OPERATION_FORBIDDEN);
  }
  const inst = await new Parse.Query(Parse.Installation).equalTo('installationId', installationId).first(M);
  if (!inst) fail(`No installation '${installationId}'`, Parse.Error.OBJECT_NOT_FOUND);
  await inst.save({ deviceToken }, M);
  return { objectId: inst.id, installationId };
});

// ---------------------------------------------------------------- triggers
// A new user joins the role "public" (its ACL is read-only for clients).
Parse.Cloud.afterSave(Parse.User, async (req) => {
  if (req.original) return;
  const role = await new Parse.Query(Parse.Role).equalTo('name', 'public').first(M);
  if (role) {
    role.getUsers().add(req.object);
    await role.save(null, M);
  }
});

// Each new merchant profile gets its (empty) wallet, which the account screens read.
Parse.Cloud.afterSave('ProxyCustomers', async (req) => {
  if (!req.original) await walletOf(req.object, req.user);
});
